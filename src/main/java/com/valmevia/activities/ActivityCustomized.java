/*
 * Base Activity that the app's screens extend; onDestroy only delegates to the superclass.
 */
package com.valmevia.activities;

import android.app.Activity;

public class ActivityCustomized extends Activity {
	
	@Override
    protected void onDestroy(){
	    super.onDestroy();
    }

}
