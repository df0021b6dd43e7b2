/*
 * Shows the groups owned by the current user and returns the user's choice to the calling
 * activity. onCreate inflates the layout, makes a tap on the background cancel with
 * RESULT_CANCELED, and calls fillGroupsList. fillGroupsList puts a "no group" row at position 0
 * and then one row per database group. A tap stores the selection in the ModelsLibrary singleton
 * (s_id and guid, or "-1" for none) and then finishes with RESULT_OK. Only the "no group" path
 * also adds key_group_selected to the returned intent.
 */
package com.valmevia.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.custom_views.ViewGroupsListItemMenu;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

public class ActivityGroupList extends Activity {

	private ProgressDialog loadingDialog;
	private TextView tvTitle;
	private RelativeLayout rlBackground;
	private LinearLayout llList;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_groups_list);
		
		llList = (LinearLayout)findViewById(R.id.ll_groups_list);
		rlBackground = (RelativeLayout)findViewById(R.id.rl_group_list_bg);
		// A tap on the background, outside the list rows, closes the picker with no selection.
		rlBackground.setOnClickListener( 
			new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
					
				}
			}
		);
		
		tvTitle = (TextView)findViewById(R.id.tv_grouplist_title);
		tvTitle.setText(getString(R.string.select_group));
		
		fillGroupsList();
	}
	
	private void fillGroupsList() {
		
		try{
			
			// The "no group" row is built first and inserted at index 0, so it stays above every
			// database group.
			ViewGroupsListItemMenu vGroup = new ViewGroupsListItemMenu(this);
			vGroup.initializeButton(R.string.no_group, 
									R.color.custom_color_text_light,
									R.color.custom_color_text_light,
									R.color.custom_color_orange_list_selected, 
									R.color.custom_color_orange_list);
			vGroup.unSelected();
			vGroup.setOnClickListener(
				new View.OnClickListener(){

					@Override
					public void onClick(View vGroup) {
						
						// "-1" in both the s_id and guid slots marks that no group is selected.
						ModelsLibrary.getInstance().setGroupSIdSelected("-1");
						ModelsLibrary.getInstance().setGroupGuidSelected("-1");
						ProgressDialog loadingDialog = new ProgressDialog(ActivityGroupList.this);
						loadingDialog.setCancelable(true);
						loadingDialog.setMessage(getResources().getString(R.string.loading));
						tvTitle.setText(getString(R.string.loading));
						((ViewGroupsListItemMenu)vGroup).selected();
						
					    // The returned intent is the one that started this activity, with
					    // key_group_selected added.
					    Intent intent = getIntent();
					    intent.putExtra("key_group_selected", "-1");

					    setResult(RESULT_OK,intent);
						loadingDialog.dismiss();
						finish();
					}
				}
			);
			llList.addView(vGroup,0);
			
			// The current user's guid goes through Tools.addCuotesAtStartAndEnd before it is
			// concatenated into the WHERE clause.
			String guidString = Tools.addCuotesAtStartAndEnd(CurrentUser.guid);
			
			// Starts at 1 because index 0 holds the "no group" row; groups are then appended in
			// cursor order.
			int indexList = 1;
			String query = "SELECT DISTINCT * FROM i2c_s_groups WHERE i2c_s_groups.owner_guid = " + guidString;
			Cursor cGroups = SQLiteManager.getInstance().launchQuery(query);
			while (cGroups.moveToNext()){
			

				vGroup = new ViewGroupsListItemMenu(this);
				
				// Declared final so that this row's click listener can capture its own s_id and
				// guid.
				final String s_id = Tools.getDataFromDDBB(cGroups, "s_id");
				final String groupGUID = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cGroups, "guid"));
				String groupName = Tools.getDataFromDDBB(cGroups, "name");
				// Names longer than 20 characters are cut to their first 20 characters plus "...",
				// so a 25-character name is shown as 23 characters.
				if (groupName.length()>20) {
					groupName = groupName.substring(0, 20) + "...";
				}
			
			
				vGroup.initializeButton("Versión " + groupName, 
										R.color.custom_color_text_light, 
										R.color.custom_color_text_light, 
										R.color.custom_color_orange_list_selected, 
										R.color.custom_color_orange_list);
				vGroup.unSelected();
				llList.addView(vGroup,indexList);
			
				vGroup.setOnClickListener(
					new View.OnClickListener(){

						@Override
						public void onClick(View vGroup) {
							
							loadingDialog = new ProgressDialog(ActivityGroupList.this);
							loadingDialog.setCancelable(true);
							loadingDialog.setMessage(getResources().getString(R.string.loading));
							tvTitle.setText(getString(R.string.loading));
							((ViewGroupsListItemMenu)vGroup).selected();
							
							ModelsLibrary.getInstance().setGroupSIdSelected(s_id);
							ModelsLibrary.getInstance().setGroupGuidSelected(groupGUID);
							
							l.i("groupGuid: " + ModelsLibrary.getInstance().getGroupGuidSelected());
							
							// No extras are set here, so the caller has to read the chosen group
							// from ModelsLibrary.
							setResult(RESULT_OK);
							finish();
							
						}
					}
				);
				
				indexList++;
			}
			
			cGroups.close();
			
		}catch(Exception e){
			
			// Only the field dialog is checked here; the error is logged and the list keeps
			// whatever rows were added before the exception.
			if (loadingDialog != null && loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			l.e("ActivityGroupsList.fillGroupsList "
				+ e.toString());
			e.printStackTrace();
		}
	}

}
