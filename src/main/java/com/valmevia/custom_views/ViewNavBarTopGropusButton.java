/*
 * Provides a top navigation bar button for groups: a text label on a colored layout, plus a badge.
 * initializeButton stores the label id and four color resource ids and puts the button in its off
 * look; selected and unSelected swap text and background colors. addNotification and
 * deleteNotification change a count and show the badge only while it is above 0; no number is
 * written to the badge.
 */
package com.valmevia.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.player.R;

public class ViewNavBarTopGropusButton extends RelativeLayout {

    private Context context;

    private int textID;

    private TextView buttonText;
    private LinearLayout buttonLayout;
    private TextView notificationsTextView;
    private int notifications;

    private int textColorOn;
    private int textColorOff;
    private int bgColorOn;
    private int bgColorOff;


    public ViewNavBarTopGropusButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initView();

    }

    public ViewNavBarTopGropusButton(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.layout_groups_navbartop_button, null);
        buttonText = (TextView) view.findViewById(R.id.textview_groups_navbarttop_btn);
        buttonLayout = (LinearLayout) view.findViewById(R.id.layout_groups_navbarttop_btn);
        notificationsTextView = (TextView) view.findViewById(R.id.navbartop_notification);

        addView(view);
    }

    public void initializeButton( int text, int textColorOn,int textColorOff, int bgColorOn,
            int bgColorOff) {
        // The count is reset here, but the badge's visibility changes only on the next add or
        // delete.
        notifications = 0;
        this.textID = text;

        this.textColorOn = textColorOn;
        this.textColorOff = textColorOff;
        this.bgColorOn = bgColorOn;
        this.bgColorOff = bgColorOff;

        buttonText.setText(context.getResources().getString(textID));
        unSelected();
    }

    public void selected() {
        buttonText.setTextColor(getResources().getColor(textColorOn));
        // The background goes on the enclosing layout, not on the text view.
        buttonLayout.setBackgroundColor(getResources().getColor(bgColorOn));
    }

    public void unSelected() {
        buttonText.setTextColor(getResources().getColor(textColorOff));
        buttonLayout.setBackgroundColor(getResources().getColor(bgColorOff));
    }

    public void addNotification() {
        notifications++;
        checkIfShowNotifications();
    }

    public void deleteNotification() {
        notifications--;
        // Clamping keeps the count at 0 or more; deleting at 0 stays at 0.
        if (notifications < 0) {
            notifications = 0;
        }
        checkIfShowNotifications();
    }

    public void checkIfShowNotifications() {
        // Only visibility changes; the badge shows whatever text its layout holds.
        if (notifications > 0)
            notificationsTextView.setVisibility(VISIBLE);
        else
            notificationsTextView.setVisibility(INVISIBLE);
    }


}
