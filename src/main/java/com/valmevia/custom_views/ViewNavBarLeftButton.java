/*
 * Provides a left navigation bar button with an icon above a text label and a badge for pending
 * items. initializeButton picks the on and off drawables and label, then shows the off look;
 * selected and unSelected swap icon and background color. The badge count is a number or the
 * ASTERISC marker, and every change passes through checkIfShowNotifications, which redraws the
 * badge and writes the static Configuration.hasAsterisc, so that flag reflects whichever button
 * refreshed last.
 */
package com.valmevia.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.player.R;

public class ViewNavBarLeftButton extends RelativeLayout {

    private Context context;

    private TextView button;
    private TextView notificationsTextView;
    private TextView tvProfile;
    /**
     * Holds 0 for none, a positive count, or ASTERISC for the asterisk mark.
     */
    public int notifications = 0;

    /**
     * Negative so it can never equal a count, which stays at 0 or more.
     */
    private static final int ASTERISC = -100;
    private Drawable imageOn;
    private Drawable imageOff;


    Typeface typeLight;

    public ViewNavBarLeftButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initView();
    }

    public ViewNavBarLeftButton(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.layout_navbarleft_button, null);
        button = (TextView) view.findViewById(R.id.navbarleft_bt);

        notificationsTextView = (TextView) view.findViewById(R.id.navbarleft_bt_notification);

        // The light font is loaded from assets once per button, through the application context.
        typeLight = Typeface.createFromAsset(
                ValmeviaApplication.getAppContext().getAssets(),
                "fonts/Oswald-Light.ttf");

        tvProfile = (TextView)view.findViewById(R.id.tv_profile);
        addView(view);
    }

    /**
     * image is the "on" drawable id, colorText the "off" one and text a string id, with -1 meaning an empty label. The count is
     * reset to 0 and the button starts in the off look.
     */
    public void initializeButton(int image, int colorText, int text) {
        notifications = 0;
        if(text != -1) {

            button.setText(context.getResources().getString(text));
        }
        else {
            button.setText("");
        }
        button.setTypeface(typeLight);
        imageOff = context.getResources().getDrawable(colorText);
        imageOn = context.getResources().getDrawable(image);
        unSelected();
        checkIfShowNotifications();
    }

    public void selected() {
        // The drawable goes in the top slot, placing the icon above the text.
        button.setCompoundDrawablesWithIntrinsicBounds(null, imageOn, null, null);
        // Text color is the same in both states; only the icon and background change.
        button.setTextColor(getResources().getColor(R.color.custom_color_text_light));
        button.setBackgroundColor(getResources().getColor(R.color.custom_color_orange_selected));
    }

    public void unSelected() {
        button.setCompoundDrawablesWithIntrinsicBounds(null, imageOff, null, null);
        button.setTextColor(getResources().getColor(R.color.custom_color_text_light));
        button.setBackgroundColor(getResources().getColor(R.color.custom_color_orange));
    }

    public void addNotification() {
        // the asterisk already tells of pending changes, and stays
        if(notifications != ASTERISC)
            notifications++;
        checkIfShowNotifications();
    }
    public void addAsterisc(){
        notifications = ASTERISC;
        checkIfShowNotifications();
    }

    /**
     * Examples: asterisk drops straight to 0, 3 becomes 2, and 0 would go to -1 and is clamped
     * back to 0.
     */
    public void deleteNotification() {
        if(notifications == ASTERISC){
            notifications = 0;
        }
        else{
            notifications--;
            if (notifications < 0) {
                notifications = 0;
            }
        }
        checkIfShowNotifications();
    }

    public void resetNotification() {
        notifications =  0;
        checkIfShowNotifications();
    }

    public void checkIfShowNotifications() {

        if (notifications == ASTERISC ) {

            // Special asterisc case
            notificationsTextView.setText("*");
            notificationsTextView.setVisibility(VISIBLE);

            // The shared flag is true for the asterisk and for positive counts alike, and false
            // only when the badge is hidden.
            Configuration.hasAsterisc = true;

        } else if (notifications > 0) {
            notificationsTextView.setVisibility(VISIBLE);
            notificationsTextView.setText(String.valueOf(notifications));
            Configuration.hasAsterisc = true;
        } else {
            notificationsTextView.setVisibility(INVISIBLE);
            Configuration.hasAsterisc = false;
        }


    }

    public boolean checkNotificationVisible() {
        // Uses the same test as checkIfShowNotifications, so it is true exactly when the badge is
        // visible.
        if( notifications == ASTERISC || notifications > 0) {
            return true;
        }
        else {
            return false;
        }

    }


}
