/*
 * Provides a filter-menu row made of a name and a check mark, tied to an item guid. The check mark
 * is shown by selected and hidden by unSelected, and the row starts unchecked from construction.
 * initializeButton sets name and guid and clears any earlier check.
 */
package com.valmevia.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.player.R;

public class ViewKioskSeeAllFilterItem extends RelativeLayout {

	private Context context;

	private ImageView ivOk;

	private TextView tvKioskSeeallItem;
	private String guid;

	public ViewKioskSeeAllFilterItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		initView();

	}

	public ViewKioskSeeAllFilterItem(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	private void initView() {
		View view = inflate(getContext(),
				R.layout.layout_kiosk_seeall_filtermenu_item, null);
		// Inflating with no parent drops the layout's root params, so full width and wrapped
		// height are set here.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

		tvKioskSeeallItem = (TextView) view
				.findViewById(R.id.tv_kiosk_seeall_filtermenu_item);
		ivOk = (ImageView) view.findViewById(R.id.iv__kiosk_seeall_filtermenu_ok);
		addView(view);
		// The row is unchecked from construction, before initializeButton runs.
		unSelected();

	}

	public void initializeButton(String name, String itemGuid) {
		tvKioskSeeallItem.setText(name);
		this.guid = itemGuid;
		// Re-initializing a reused row clears a check left from its earlier item.
		unSelected();
		return;
	}
	
	public void setText(String text) {
		tvKioskSeeallItem.setText(text);
	}

	public void selected() {
		ivOk.setVisibility(VISIBLE);
	}

	public void unSelected() {
		// INVISIBLE keeps the check mark's space, so the text does not shift when toggling.
		ivOk.setVisibility(INVISIBLE);
	}

	public String getGUID() {
		// Null until initializeButton has run.
		return guid;
	}

}
