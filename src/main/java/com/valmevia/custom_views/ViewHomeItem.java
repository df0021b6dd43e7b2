/*
 * Provides a home-list row with a title and an icon, both set through initialize. selected and
 * unSelected have empty bodies, so selection never changes how the row looks.
 */
package com.valmevia.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.player.R;

public class ViewHomeItem extends RelativeLayout {

    private Context context;

    private TextView tvTitle;
    private ImageView ivIcon;


    public ViewHomeItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initView();

    }

    public ViewHomeItem(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    private void initView() {
        // The inflated layout is added as the only child, and the title and icon are looked up in
        // it.
        View view = inflate(getContext(), R.layout.layout_home_itemlist_item, null);
        tvTitle = (TextView) view.findViewById(R.id.home_itemlist_itemtext);
        ivIcon = (ImageView)view.findViewById(R.id.home_itemlist_itemicon);
        addView(view);
    }

    public void initialize( String title, int icon) {
        tvTitle.setText(title);
        // icon is a drawable resource id.
        ivIcon.setImageResource(icon);
    }



    /**
     * Has no body; calling it leaves the row unchanged.
     */
    public void selected() {

    }

    public void unSelected() {

    }




}
