/*
 * Runs a tutorial of two fragment pages inside content_frame: the first page is added at start,
 * and each Next click replaces the current page with the next one from fragList and pushes the
 * change onto the back stack. The field position holds the index of the visible page; Next
 * increments it, Back decrements it, and it is reset from the back-stack count on every creation.
 */
package com.valmevia.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.valmevia.fragments.FragmentTutorialFirst;
import com.valmevia.fragments.FragmentTutorialsSecond;
import com.valmevia.player.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityTutorial extends FragmentActivity implements View.OnClickListener{

	private Button btnNext, gotoFrag2;
	private FragmentTransaction transaction;
	private FragmentTutorialFirst firstFragment;
	private FragmentTutorialsSecond secondFragment;
	private List <Fragment> fragList;
	private int position;
	private  RelativeLayout externalLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		// All setup is skipped when the layout has no content_frame, leaving fragList null.
		if(findViewById(R.id.content_frame) != null ) {
	
			externalLayout = (RelativeLayout) findViewById(R.id.rl_tutorial_bg);
			
			externalLayout.setClickable(false);
			externalLayout.setEnabled(false);
			
			btnNext = (Button) findViewById(R.id.next_frag);
			btnNext.setOnClickListener(this);
		
			transaction =  getSupportFragmentManager().beginTransaction();
			
			firstFragment = new FragmentTutorialFirst();
			secondFragment = new FragmentTutorialsSecond();
			
			fragList = new ArrayList<Fragment>();
			
			fragList.add(firstFragment);
			fragList.add(secondFragment);
						
			// After a recreation the fragment manager brings back the page on screen
			if(savedInstanceState == null)
				transaction.add(R.id.content_frame, firstFragment, "frag1").commit();
			// Matches the page the fragment manager restored: 0 entries on a fresh start means
			// page 0, and one entry after recreation on the second page means 1.
			position = getSupportFragmentManager().getBackStackEntryCount();

		}
	}

	@Override
	public void onClick(View v) {
	
		switch (v.getId()) {
		case R.id.next_frag:
			// With two pages, Next on the last page gives 1 + 1 >= 2, so nothing happens.
			if(position + 1 >= fragList.size())
				break;
			this.transaction =  getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, fragList.get(position+1));
			transaction.addToBackStack(null);
			transaction.commit();
			position += 1;
			break;

		default:
			break;
		}
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		// super pops one back-stack entry, or finishes the activity when the stack is empty, so
		// the decrement follows the page actually shown.
		position -= 1;
	}


}
