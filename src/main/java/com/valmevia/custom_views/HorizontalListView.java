/*
 * Shows one child view per adapter item, side by side from left to right, and scrolls them by
 * shifting every child left by offset. fillViews rebuilds all children from the adapter when the
 * adapter is set or reports a change. onLayout measures each child at its natural width, places it
 * at its running x minus offset, and records the total width, which onScroll uses to clamp offset.
 * Touches go to the children first, then to a GestureDetector that turns drags into scrolling and
 * taps into item clicks.
 */
package com.valmevia.custom_views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lista de un adaptador colocada de izquierda a derecha, con scroll horizontal. Un toque sobre un
 * elemento llama a performItemClick con su posicion en el adaptador.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/** Desplazamiento del contenido hacia la izquierda, en pixeles */
	private int offset = 0;
	/**
	 * Total width of all children from the last layout; while it is 0, before any layout,
	 * scrolling clamps offset to 0.
	 */
	private int contentWidth = 0;
	private final GestureDetector gestureDetector;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {fillViews();}
		@Override
		public void onInvalidated() {fillViews();}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {return true;}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Content 900 px wide in a 400 px view gives a maximum of 500; at offset 480, a
				// drag of distanceX 50 stops at 500.
				int maxOffset = Math.max(0, contentWidth - getWidth());
				offset = Math.max(0, Math.min(maxOffset, offset + (int) distanceX));
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A child's index is used as its adapter position, which holds because fillViews
				// adds one child per item in adapter order.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// The hit test uses only x; any height within the row counts.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {return adapter;}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {this.adapter.unregisterDataSetObserver(dataObserver);}
		this.adapter = adapter;
		if (adapter != null) {adapter.registerDataSetObserver(dataObserver);}
		// New content starts scrolled fully to the left.
		offset = 0;
		fillViews();
	}

	private void fillViews() {
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				// -1 appends the child at the end; a child without params gets its own width and
				// the full height.
				addViewInLayout(child, -1, params != null ? params : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int height = bottom - top;
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// An UNSPECIFIED width lets each child take its natural width, while its height is
			// capped at the view's height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			child.layout(x - offset, 0, x - offset + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		contentWidth = x;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector sees every event, even one a child has handled, so drags over child views
		// still scroll.
		return gestureDetector.onTouchEvent(ev) || handled;
	}

	@Override
	public View getSelectedView() {return null;}

	@Override
	public void setSelection(int position) {}
}
