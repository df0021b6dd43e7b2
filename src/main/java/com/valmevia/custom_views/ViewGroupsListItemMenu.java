/*
 * Provides a group-list menu row made of one text view whose text and background colors switch
 * between an on and off pair. Either initializeButton overload sets the label and stores four
 * color resource ids, then puts the row in its off look; selected and unSelected resolve those ids
 * through the resources each time. The color ids start at 0, so initializeButton must run before
 * selected or unSelected.
 */
package com.valmevia.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.player.R;

public class ViewGroupsListItemMenu extends RelativeLayout {

    private Context context;

    private int textID;

    private TextView buttonText;

    private int textColorOn;
    private int textColorOff;
    private int bgColorOn;
    private int bgColorOff;


    public ViewGroupsListItemMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initView();

    }

    public ViewGroupsListItemMenu(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.layout_groups_list_menuitem, null);
        // Inflating with no parent drops the layout's own root params, so width and the row height
        // from the dimension resource are set here.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) getResources().getDimension(R.dimen.group_list_item_height));
        view.setLayoutParams(params);


        buttonText = (TextView) view.findViewById(R.id.tv_groups_list_menuitem);
        addView(view);
    }

    public void initializeButton( int text, int textColorOn,int textColorOff, int bgColorOn,
            int bgColorOff) {

        this.textID = text;

        this.textColorOn = textColorOn;
        this.textColorOff = textColorOff;
        this.bgColorOn = bgColorOn;
        this.bgColorOff = bgColorOff;


        // The label comes from the stored string resource id.
        buttonText.setText(context.getResources().getString(textID));

        unSelected();
    }

    /**
     * This overload takes literal text and leaves textID unchanged.
     */
    public void initializeButton(String itemText, int textColorOn,
            int textColorOff, int bgColorOn, int bgColorOff) {
        this.textColorOn = textColorOn;
        this.textColorOff = textColorOff;
        this.bgColorOn = bgColorOn;
        this.bgColorOff = bgColorOff;


        buttonText.setText(itemText);

        unSelected();

    }

    public void selected() {
        buttonText.setTextColor(getResources().getColor(textColorOn));
        // Both colors are set on the text view itself, so its background is what changes on
        // selection.
        buttonText.setBackgroundColor(getResources().getColor(bgColorOn));
    }

    public void unSelected() {
        buttonText.setTextColor(getResources().getColor(textColorOff));
        buttonText.setBackgroundColor(getResources().getColor(bgColorOff));
    }

}
