/*
 * Shows the user's packages in a grid, with four tab buttons that filter it: all, on the cloud, on
 * the tablet, and needing update or downloading. setPackages supplies the list that every filter
 * reads, and onViewCreated builds the tabs and then opens the "all" tab. The static
 * Configuration.allowDeletePackage flag drives a delete mode. A long press turns it on; a
 * background touch, a tab click, a normal item tap or Back turns it off. Each change asks the host
 * activity to refresh its fragments' adapters. A toggle with a confirm dialog sets
 * Configuration.importMode.
 */
package com.valmevia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.adapters.AdapterPackagePreview;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.custom_views.ViewNavBarTopMyappsButton;
import com.valmevia.download.Downloadable;
import com.valmevia.models.ModelPackage;
import com.valmevia.player.R;
import com.valmevia.tools.l;

import java.util.ArrayList;

public class FragmentMyApps extends Fragment{
	
	private View view;
	private ViewNavBarTopMyappsButton btnSquares;
	private ViewNavBarTopMyappsButton btnCloud;
	/**
	 * Unlike the other two tab buttons these are public; their tabs also reset a notification when
	 * opened.
	 */
	public ViewNavBarTopMyappsButton btnTablet;
	public ViewNavBarTopMyappsButton btnUpdate;
	private AdapterPackagePreview adapter;
	private GridView gridLayout;
	/**
	 * The filter currently shown; updateAdapter reads it to rebuild the same tab.
	 */
	private AdapterType adapterType;
	private ArrayList<ModelPackage> packages;//All packages
	/**
	 * A long press sets this so that the item click delivered for the same gesture only clears it,
	 * instead of opening the package or leaving delete mode.
	 */
	private boolean longClickDetected;
	private ToggleButton tbImportBooks;
	private TextView tvimportBooks;
	Typeface typeLight;
	
	/**
	 * Becomes true only after onViewCreated has set up the tabs and the first grid.
	 */
	public boolean viewCreated = false;
	
	Activity ActivityContainer;
	
	@Override
	public void onResume() {
		
		super.onResume();
 
	}
	

	
	/**
	 * This is the constructor the framework uses when it recreates the fragment, which leaves
	 * ActivityContainer null.
	 */
	public FragmentMyApps(){}
	
	public FragmentMyApps(Activity Parent){
		ActivityContainer = Parent; 	//define the parent where the fragment is running
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.layout_myapps,container, false);
		// A touch on the background ends delete mode unless a long press is pending. It returns
		// false so the touch is not consumed.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!longClickDetected){
					if(Configuration.allowDeletePackage){
						setAllowDeletePackage(false);
					}
				}
				
				return false;
			}
		});

		gridLayout = (GridView) view.findViewById(R.id.gridview_myapps);

		tbImportBooks = (ToggleButton) view.findViewById(R.id.tb_import_books);
		tvimportBooks = (TextView) view.findViewById(R.id.tv_import_books);
		
		 

		
		typeLight = Typeface.createFromAsset(ValmeviaApplication.getAppContext().getAssets(),"fonts/Oswald-Light.ttf");
		tvimportBooks.setTypeface(typeLight);
		// Reset on every new view so that a stale long press cannot swallow the first tap.
		longClickDetected = false;
		

		return view;
	}
	
	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setupViews must run before clickOnSquares, which calls selected() and unSelected() on
		// the buttons found there; setPackages must already have been called.
		setupViews();
		changeKioskContainerTitle();
		clickOnSquares();
		viewCreated = true;
	}
	
	public enum AdapterType{
		ALL,//Packages in Tablet and packages in Cloud
		CLOUD,//Packages in Cloud
		TABLET,//Packages downloaded and unzipped in the tablet
		NEEDS_UPDATE//Packages needing update in the tablet
		
	}
	
	private void setupViews(){
		
		btnSquares = (ViewNavBarTopMyappsButton) view.findViewById(R.id.navbartop_myapps_squares_btn);
		btnSquares.initializeButton(R.drawable.myapps_navbar_squares_on, R.drawable.myapps_navbar_squares, R.color.custom_color_orange, R.color.custom_color_transparent);
		// Each tab first leaves delete mode and then rebuilds the grid with its own filter.
		btnSquares.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Configuration.allowDeletePackage){
					setAllowDeletePackage(false);
				}
				clickOnSquares();
			}
		});
		btnCloud = (ViewNavBarTopMyappsButton) view.findViewById(R.id.navbartop_myapps_cloud_btn);
		btnCloud.initializeButton(R.drawable.myapps_navbar_cloud_on, R.drawable.myapps_navbar_cloud, R.color.custom_color_orange, R.color.custom_color_transparent);
		btnCloud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Configuration.allowDeletePackage){
					setAllowDeletePackage(false);
				}
				clickOnCloud();
			}
		});
		btnTablet = (ViewNavBarTopMyappsButton) view.findViewById(R.id.navbartop_myapps_tablet_btn);
		btnTablet.initializeButton(R.drawable.myapps_navbar_tablet_on, R.drawable.myapps_navbar_tablet, R.color.custom_color_orange, R.color.custom_color_transparent);
		btnTablet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Configuration.allowDeletePackage){
					setAllowDeletePackage(false);
				}
				clickOnTablet();
			}
		});
		btnUpdate = (ViewNavBarTopMyappsButton) view.findViewById(R.id.navbartop_myapps_update_btn);
		btnUpdate.initializeButton(R.drawable.myapps_navbar_update_on, R.drawable.myapps_navbar_update, R.color.custom_color_orange, R.color.custom_color_transparent);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Configuration.allowDeletePackage){
					setAllowDeletePackage(false);
				}
				clickOnUpdate();
			}
		});
		
		tbImportBooks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isChecked() already holds the new state inside onClick. Checking asks for
				// confirmation: only the positive button sets importMode, and the negative button
				// unchecks the toggle again.
				if(tbImportBooks.isChecked()){
					new AlertDialog.Builder(getActivity())
				    .setIcon(android.R.drawable.ic_dialog_info)
				    .setMessage(getString(R.string.ask_for_import))
				    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 		   
				        	Configuration.importMode = true;
				            }

					}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 		   
				        	tbImportBooks.setChecked(false);
				            }
				    })
				     .show();
					
					l.i("cb checked");
					
				}
				else{
					Configuration.importMode = false;
					l.i("cb unchecked");
				}
			}
		});
	}
	
	/**
	 * Each call builds a fresh filtered list and adapter. For example, with states [ON_CLOUD,
	 * DOWNLOADED, NEEDS_UPDATE], CLOUD shows one package and TABLET shows two.
	 */
	public void setAdapterData(final AdapterType adapterType) {
		try {
			this.adapterType = adapterType;
			adapter = null;
			// The three lists are captured by the click listener below, so a tapped position
			// indexes the same list the grid is showing.
			ArrayList<ModelPackage> packagesNeedsUpdate = new ArrayList<ModelPackage>();
			ArrayList<ModelPackage> packagesTablet = new ArrayList<ModelPackage>();
			ArrayList<ModelPackage> packagesCloud = new ArrayList<ModelPackage>();
			
			if (adapterType == AdapterType.ALL) 
				adapter = new AdapterPackagePreview(packages,AdapterPackagePreview.PackageAdapterType.FOR_MY_APPS,adapterType);
			else if (adapterType == AdapterType.CLOUD) {
				
				for(ModelPackage mp: packages){
					if(mp.downloadState == Downloadable.DownloadState.ON_CLOUD)
						packagesCloud.add(mp);
				}
				adapter = new AdapterPackagePreview(packagesCloud,AdapterPackagePreview.PackageAdapterType.FOR_MY_APPS,adapterType);
			} else if (adapterType == AdapterType.TABLET) {
				//Get all packages with state DOWNLOADED or NEED UPDATE
				for(ModelPackage mp: packages){
					if(mp.downloadState == Downloadable.DownloadState.DOWNLOADED || mp.downloadState == Downloadable.DownloadState.NEEDS_UPDATE)
						packagesTablet.add(mp);
				}
				adapter = new AdapterPackagePreview(packagesTablet,AdapterPackagePreview.PackageAdapterType.FOR_MY_APPS,adapterType);
			} else if (adapterType == AdapterType.NEEDS_UPDATE) {
			
				for(ModelPackage mp: packages){
					// A package appears here if its needs_update is "1" or it is updating,
					// downloading or paused; a null needs_update throws, and the outer catch then
					// leaves the grid's previous adapter in place.
					if(mp.needs_update.equals("1") || mp.downloadState == Downloadable.DownloadState.NEEDS_UPDATE|| mp.downloadState == Downloadable.DownloadState.DOWNLOADING|| mp.downloadState == Downloadable.DownloadState.DOWNLOAD_PAUSED)
						packagesNeedsUpdate.add(mp);
				}
				adapter = new AdapterPackagePreview(packagesNeedsUpdate,AdapterPackagePreview.PackageAdapterType.FOR_MY_APPS,adapterType);
				
			} 
			gridLayout.setAdapter(adapter);
			gridLayout.setLongClickable(true);
			// Listeners are set again on every call, replacing the ones that captured the previous
			// lists.
			gridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					gridLayout.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
					l.i("click on package position: "+position+" id: "+id);
					try{			
						if(!longClickDetected){  
							if(Configuration.allowDeletePackage){
								setAllowDeletePackage(false);
							}

							// An adapterType outside the four cases would leave this null, and the
							// resulting exception is caught below.
							ArrayList<ModelPackage> auxPackages = null;
							if (adapterType == AdapterType.ALL) 
								auxPackages = packages;
							else if (adapterType == AdapterType.CLOUD){
								auxPackages = packagesCloud;
							} else if (adapterType == AdapterType.TABLET) {
								auxPackages = packagesTablet;
							}else if (adapterType == AdapterType.NEEDS_UPDATE){
								auxPackages = packagesNeedsUpdate;
							}
							
							 ((ActivityContainer) getActivity()).clickOnMyAppsPackage(auxPackages.get(position), adapterType); 
						}
						else{
							 // This consumes the flag set by the long press, so only the next
							 // ordinary tap opens a package.
							 longClickDetected = false;
						}
						
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			 
			gridLayout.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View clickedView, int position, long itemId) {
					//Activate delete package mode
					longClickDetected = true;
					setAllowDeletePackage(true);
					Toast.makeText(getActivity(), getString(R.string.delete_package_info), Toast.LENGTH_LONG).show();
					// Returning false leaves the gesture unconsumed, so the item click listener
					// still runs and clears the flag.
					return false;
				}
			});

		} catch (Exception e) {
			l.e("FragmentMyApps.setAdapterData: " + e.toString());
			e.printStackTrace();
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	/**
	 * The caller's list object is stored itself, so each later filter reads whatever that list
	 * holds at that time.
	 */
	public void setPackages(ArrayList<ModelPackage> packages) {
		this.packages = new ArrayList<ModelPackage>();
		this.packages = packages;
	}
	
	private void setAllowDeletePackage(boolean allow){
		// This is a static flag shared with other code, which is why the host activity is then
		// asked to refresh every fragment's adapter.
		Configuration.allowDeletePackage = allow;
		((ActivityContainer) getActivity()).updateFragmentsAdapters();
	}
	
	public void updateAdapter(){
		try{
			
			
			// Nothing happens until setAdapterData has built an adapter. After that, the tab
			// matching adapterType is re-opened, which refilters from packages.
			if(adapter!=null){
				adapter.notifyDataSetChanged();
				
				if (adapterType == AdapterType.ALL) 
					clickOnSquares();
				else if (adapterType == AdapterType.CLOUD) 
					clickOnCloud();
				else if (adapterType == AdapterType.TABLET) 
					clickOnTablet();
				else if (adapterType == AdapterType.NEEDS_UPDATE) 
					clickOnUpdate();
			}

		}catch(Exception e){
			Log.e("Error", "adapter no inicialzado");
			e.printStackTrace();
		}
	}

	private void clickOnSquares(){
		setAdapterData(AdapterType.ALL);
		disableAllOtherButtons();
		btnSquares.selected();

	}
	private void clickOnCloud(){
		setAdapterData(AdapterType.CLOUD);
		disableAllOtherButtons();
		btnCloud.selected();
	}
	private void clickOnTablet(){
		// The tab's notification is cleared before its list is rebuilt.
		btnTablet.resetNotification();
		setAdapterData(AdapterType.TABLET);
		disableAllOtherButtons();
		btnTablet.selected();
	}
	private void clickOnUpdate(){
		btnUpdate.resetNotification();
		setAdapterData(AdapterType.NEEDS_UPDATE);
		disableAllOtherButtons();
		btnUpdate.selected();
	}
	private void changeKioskContainerTitle(){
		TextView titleText = (TextView) view.findViewById(R.id.kiosk_container_title_text);
		
		titleText.setTypeface(typeLight);
		
		ImageView titleImage =(ImageView) view.findViewById(R.id.kiosk_container_title_image);
		titleText.setText(getString(R.string.my_apps_title));
		titleImage.setImageResource(R.drawable.misapps);
	}
	/**
	 * All four tabs are unselected first; each caller then selects its own, so exactly one shows
	 * as selected.
	 */
	private void disableAllOtherButtons(){
		btnSquares.unSelected();
		btnCloud.unSelected();
		btnTablet.unSelected();
		btnUpdate.unSelected();
	}
	
	/**
	 * Back first leaves delete mode; only when delete mode is off does it ask the host to show the
	 * quit dialog.
	 */
	public void backButtonPressed() {
		
		if(Configuration.allowDeletePackage)
			setAllowDeletePackage(false);
		else
			((ActivityContainer) getActivity()).launchQuitDialog();
		
	}
}
