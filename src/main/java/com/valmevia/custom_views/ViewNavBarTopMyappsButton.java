/*
 * Provides an image-only top navigation bar button for the apps section, with a numbered badge.
 * initializeButton stores the on and off drawable ids and background colors, resets the count and
 * shows the off look. The add, delete and reset calls change the count and go through
 * checkIfShowNotifications, which shows the number only while it is above 0 and logs each refresh.
 */
package com.valmevia.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.player.R;
import com.valmevia.tools.Logger;

public class ViewNavBarTopMyappsButton extends RelativeLayout {

    private Context context;

    private ImageView buttonImage;
    private RelativeLayout buttonLayout;
    private TextView notificationsTextView;
    private int notifications;

    /**
     * Resource ids, not loaded drawables or colors; they are resolved on each selected or
     * unSelected call.
     */
    private int imageOn;
    private int imageOff;
    private int colorOn;
    private int colorOff;

    public ViewNavBarTopMyappsButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initView();

    }

    public ViewNavBarTopMyappsButton(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.layout_mypapps_navbartop_button, null);
        buttonImage = (ImageView) view.findViewById(R.id.navbartop_myapps_bt_image);

        notificationsTextView = (TextView) view.findViewById(R.id.navbartop_notification);
        buttonLayout = (RelativeLayout) view.findViewById(R.id.layout_myapps_navbartop_button);

        addView(view);
    }

    public void initializeButton( int imageOn, int imageOff, int colorOn,
           int colorOff) {
        // Resetting and then refreshing hides any badge left from earlier use.
        notifications = 0;
        this.imageOn = imageOn;
        this.imageOff = imageOff;
        this.colorOn = colorOn;
        this.colorOff = colorOff;

        unSelected();
        checkIfShowNotifications();
    }

    public void selected() {
        buttonImage.setImageResource(imageOn);
        buttonLayout.setBackgroundColor(getResources().getColor(colorOn));
    }

    public void unSelected() {
        buttonImage.setImageResource(imageOff);
        buttonLayout.setBackgroundColor(getResources().getColor(colorOff));
    }

    public void addNotification() {
        Logger.i("update addNotification");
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

    public void resetNotification() {
        notifications =  0;
        checkIfShowNotifications();
    }

    public void checkIfShowNotifications() {
        Logger.i("notification: " + notifications);
        // The number is written only when shown; a hidden badge keeps its last text, e.g. after 1
        // goes to 0 it still holds "1" but is invisible.
        if (notifications > 0) {
            notificationsTextView.setVisibility(VISIBLE);
            notificationsTextView.setText(String.valueOf(notifications));
        } else
            notificationsTextView.setVisibility(INVISIBLE);
    }


}
