/*
 * Loads every package in the local i2c_s_packages table into a horizontal list, and passes package
 * taps and the "see all" button to the hosting ActivityContainer. The list is read once in
 * onViewCreated; updateAdapter only redraws it from the data it already holds.
 */
package com.valmevia.fragments;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityContainer;
import com.valmevia.adapters.AdapterPackagePreview;
import com.valmevia.custom_views.HorizontalListView;
import com.valmevia.custom_views.ViewNavBarTopGropusButton;
import com.valmevia.models.ModelPackage;
import com.valmevia.player.R;

import java.util.ArrayList;

	public class FragmentKiosk extends Fragment {
	private View view;
	private View navbartopPrimary;
	private TextView tvPrimary;
	private HorizontalListView primary;
	private ViewNavBarTopGropusButton btnSeeAll;
	private AdapterPackagePreview adapter;
	private String schoolYearGUID = "'{bd477447-6840-4541-8312-86f1d1806af3}'";
	private ArrayList<ModelPackage> modelPackages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.layout_kiosk, container, false);
        primary = (HorizontalListView) view.findViewById(R.id.hlv_primary);

        navbartopPrimary = view.findViewById(R.id.navbartop_title_primary);
        // The title TextView sits inside the included navbar layout, so it is searched under
        // navbartopPrimary rather than the root.
        tvPrimary = (TextView)navbartopPrimary.findViewById(R.id.textview_kiosk_navbartop_title);

        return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        tvPrimary.setText(getString(R.string.primary));

        Cursor cursorModelPackages = null;
        btnSeeAll = (ViewNavBarTopGropusButton) view.findViewById(R.id.btn_seeall);
        btnSeeAll.initializeButton(R.string.see_all, R.color.white, R.color.custom_color_02_light, R.color.custom_color_02_light, R.color.custom_color_transparent);
        btnSeeAll.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            clickOnSeeAll();
        }});

        // Throwable is caught, so a null cursor (NullPointerException on moveToNext) or a bad row
        // leaves modelPackages empty or partly filled instead of crashing the screen.
        try{
        	modelPackages = new ArrayList<ModelPackage>();
        	cursorModelPackages=SQLiteManager.getInstance().launchQuery("SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages");
        	while(cursorModelPackages.moveToNext()){
        		ModelPackage modelPackage=new ModelPackage();
        		modelPackage.fillWithCursor(cursorModelPackages);
        		modelPackages.add(modelPackage);
        	}
        }catch(Throwable t){
        	t.printStackTrace();
        }finally{
        	if(cursorModelPackages!=null)
        		cursorModelPackages.close();
        }

        // The adapter is created even when loading failed, so the screen still shows an empty
        // list. The final null argument is passed as it stands.
        adapter = new AdapterPackagePreview(modelPackages, AdapterPackagePreview.PackageAdapterType.FOR_KIOSK, null);
        primary.setAdapter(adapter);

        primary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((ActivityContainer)getActivity()).clickOnKioskPackage(modelPackages.get(position));
			}
        });

        changeKioskContainerTitle();
	}

    /**
     * Marks the button as selected and opens the whole catalogue by school level.
     */
    private void clickOnSeeAll() {
        btnSeeAll.selected();
        ((ActivityContainer) getActivity()).clickOnKioskSeeAll();
    }

	private void changeKioskContainerTitle(){
		TextView titleText = (TextView) view.findViewById(R.id.kiosk_container_title_text);
		ImageView titleImage = (ImageView) view.findViewById(R.id.kiosk_container_title_image);
		
		titleText.setText(getString(R.string.kiosk_title));
		titleImage.setImageResource(R.drawable.quiosco);
	}

    /**
     * Only asks the adapter to redraw; it does not query the database again, so new packages
     * appear only after the fragment's view is rebuilt.
     */
    public void updateAdapter(){
        try{
    	    if(adapter!=null)
    	    	adapter.notifyDataSetChanged();
        }catch(Exception e){
            Log.e("Error","adapter no inicialzado");
            e.printStackTrace();
        }
    }
}
