/*
 * Shows a kiosk screen that lists packages for one school year, with one titled grid block per
 * school level, and three drop-down filter menus for language, area and school level. onCreateView
 * sets the default filter values, and onViewCreated wires the three navbar buttons, fills the
 * menus from the SQLite database, then builds the grids. Filter state lives in the quoted GUID
 * fields, where "ALL_GUID" means no restriction. Picking a menu item stores its GUID and calls
 * fillGrids, which rebuilds every block. setSchoolYearGUID has to be called before onViewCreated,
 * because every query concatenates schoolYearGUID.
 */
package com.valmevia.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityContainer;
import com.valmevia.adapters.AdapterPackagePreview;
import com.valmevia.custom_views.ExpandableHeightGridView;
import com.valmevia.custom_views.ViewKioskSeeAllFilterItem;
import com.valmevia.custom_views.ViewNavBarTopGropusButton;
import com.valmevia.models.ModelForKioskAdapter;
import com.valmevia.models.ModelPackage;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

import java.util.ArrayList;

public class FragmentKioskSeeAll extends Fragment{

	private ArrayList<ModelForKioskAdapter> modelForKioskAdapter;
	/**
	 * Replaced by each fillingGridsStructure call, so after fillGrids it holds the adapter of the
	 * last school-level block built; earlier grids keep their own adapters.
	 */
	private AdapterPackagePreview adapter;
	private View view;
	private Context context;
	private LinearLayout containerLayout;
	private ViewGroup container;
	private RelativeLayout schoolLevelBlock;
	private ViewNavBarTopGropusButton buttonAreas,buttonSchoolYear,buttonLanguage;
	private View navbartopPrimary;
	private LinearLayout filterMenuLanguage,filterMenuAreas,filterMenuSchoolLevel;
	private ArrayList<View> blockViews;
	/**
	 * One list per menu, in display order, with the "All" item at index 0; unSelectAllFilters
	 * walks these to clear highlights.
	 */
	private ArrayList<ViewKioskSeeAllFilterItem> viewKioskSeeAllFilterItemsLanguage,viewKioskSeeAllFilterItemsArea,viewKioskSeeAllFilterItemsSchoolevel;
	private LayoutInflater layoutInflater;
	/**
	 * Values are concatenated straight into SQL, so they are kept in the same quoted form as the
	 * default language value; "ALL_GUID" drops that condition from the package query.
	 */
	private String schoolYearGUID,languageGUIDSelected,areasGUIDSelected,schoolLevelGUIDSelected;
	/**
	 * Next insertion index in containerLayout, so blocks appear in the order the school-level
	 * query returns them; resetViews sets it back to 0.
	 */
	private int schoolLevelsViewCounter;
	private ProgressDialog loadingDialog;
	/**
	 * Tells which menu a view belongs to; parseFilterId derives it from the menu layout's id.
	 */
	private enum FilterID{FILTER_AREAS,FILTER_SCHOOLLEVEL,FILTER_LANGUAGE}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.layout_kiosk_seeall, container, false);
		context = view.getContext();
		loadingDialog = new ProgressDialog(context);
		setDialogMessage("Readind data of adapters.");
		
		// Kept only as the parent used to resolve layout params when inflating school-level
		// blocks.
		this.container = container;
		this.schoolLevelBlock = new RelativeLayout(context);
		this.containerLayout = (LinearLayout)view.findViewById(R.id.layout_kiosk_seeall_container);
		// Tapping the empty area of the grid container closes any open filter menu.
		this.containerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disableAllFilterMenues();
			}
		});
		this.layoutInflater = inflater;
		this.navbartopPrimary = view.findViewById(R.id.navbartop_title_primary);
		this.viewKioskSeeAllFilterItemsLanguage = new ArrayList<ViewKioskSeeAllFilterItem>();
		this.viewKioskSeeAllFilterItemsArea = new ArrayList<ViewKioskSeeAllFilterItem>();
		this.viewKioskSeeAllFilterItemsSchoolevel = new ArrayList<ViewKioskSeeAllFilterItem>();
		// Starting language GUID, needed because fillFiltersMenu builds the school-level query
		// from it before the language menu replaces it.
		this.languageGUIDSelected = "'{de8a9ba4-ae77-4a68-87e6-95be26dafa33}'";
		// Areas and school levels start unfiltered.
		this.areasGUIDSelected = "ALL_GUID";
		this.schoolLevelGUIDSelected = "ALL_GUID";
		this.schoolLevelsViewCounter = 0;
			
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		this.buttonLanguage = (ViewNavBarTopGropusButton)view.findViewById(R.id.navbartop_kiosk_seeall_languages);
		this.buttonLanguage.initializeButton(R.string.filter_languages,R.color.white,R.color.custom_color_02_light,R.color.custom_color_02_light,R.color.custom_color_transparent);
		this.buttonLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnLanguage();
			}
		});
		this.buttonAreas = (ViewNavBarTopGropusButton)view.findViewById(R.id.navbartop_kiosk_seeall_area);
		this.buttonAreas.initializeButton(R.string.filter_areas,R.color.white,R.color.custom_color_02_light,R.color.custom_color_02_light,R.color.custom_color_transparent);
		this.buttonAreas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnAreas();
			}
		});
		this.buttonSchoolYear = (ViewNavBarTopGropusButton)view.findViewById(R.id.navbartop_kiosk_seeall_schoolyear);
		this.buttonSchoolYear.initializeButton(R.string.filter_schoolyear,R.color.white,R.color.custom_color_02_light,R.color.custom_color_02_light,R.color.custom_color_transparent);
		this.buttonSchoolYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnSchoolYears();
			}
		});
		this.filterMenuLanguage = (LinearLayout)view.findViewById(R.id.filtermenu_language);
		this.filterMenuAreas = (LinearLayout)view.findViewById(R.id.filtermenu_areas);
		this.filterMenuSchoolLevel = (LinearLayout)view.findViewById(R.id.filtermenu_schoollevel);
		// Menus are filled before the grids because filling them resets the selected GUIDs that
		// buildQueryFilters reads; the menus are then hidden until a navbar button opens them.
		fillFiltersMenu();
		fillGrids();
		disableAllFilterMenues();	
		changeKioskContainerTitle();
	}
	
	public void setSchoolYearGUID(String schoolYearGUID)
	{
		// Used as given in every query, so it must already be in the quoted form the columns are
		// compared with.
		this.schoolYearGUID = schoolYearGUID;
	}

	/****************************************************************************
	 * Creating
	 ***************************************************************************/
	private void resetViews()
	{
		this.containerLayout.removeAllViews();
		this.schoolLevelsViewCounter = 0;
	}
	/**
	 * Rebuilds all grid blocks from the current filters. With school level "ALL_GUID" it adds one
	 * block per school-level row of the year; otherwise it adds only the selected level. Any
	 * failure is logged, and the blocks added before it stay on screen.
	 */
	private void fillGrids()
	{
		resetViews();
		this.modelForKioskAdapter = new ArrayList<ModelForKioskAdapter>();
		this.blockViews = new ArrayList<View>();
		Cursor cursorSchoolLevel = null;
		try {
			if(schoolLevelGUIDSelected.equals("ALL_GUID"))//All school levels
			{
				String querySchoolLevelsPerSchoolYear = "SELECT DISTINCT * FROM i2c_aux_school_levels where school_year_guid = "+ schoolYearGUID;
				cursorSchoolLevel = SQLiteManager.getInstance().launchQuery(querySchoolLevelsPerSchoolYear);
				while (cursorSchoolLevel.moveToNext())
				{
					String guid = Tools.getDataFromDDBB(cursorSchoolLevel, "guid");
					// Quoted so buildQueryFilters can append it directly after "school_level_guid
					// = ".
					String schoolLevelGUID = Tools.addCuotesAtStartAndEnd(guid);
					String schoolLevelName = Tools.getDataFromDDBB(cursorSchoolLevel, "name");
					fillingGridsStructure(buildQueryFilters(schoolLevelGUID),schoolLevelName);
				}
				cursorSchoolLevel.close();
			}else{
				String querySchoolLevelsWithThatGUID = "SELECT DISTINCT * FROM i2c_aux_school_levels where " +
						" school_year_guid = "+ schoolYearGUID + 
						" and " +
						" guid = "+schoolLevelGUIDSelected;
				cursorSchoolLevel = SQLiteManager.getInstance().launchQuery(querySchoolLevelsWithThatGUID);
				// Only the first matching row is read, to get the level's display name.
				cursorSchoolLevel.moveToNext();
				String schoolLevelName = Tools.getDataFromDDBB(cursorSchoolLevel, "name");
				fillingGridsStructure(buildQueryFilters(schoolLevelGUIDSelected),schoolLevelName);
				cursorSchoolLevel.close();
			}
		} catch (Throwable e) {
			Log.e("Error: ", "Error filling grids "+e.toString());
			e.printStackTrace();
		}finally{
			if(cursorSchoolLevel!=null)cursorSchoolLevel.close();
		}
	}
	/**
	 * Runs the package query and keeps only rows whose school_year_guid equals schoolYearGUID. If
	 * the query returns no rows, no block is added, so that school level disappears from the
	 * screen. If rows exist but none match the year, a block with an empty grid is still added.
	 */
	private void fillingGridsStructure(String query,String schoolLevelName)
	{
		Cursor cursorModelPackages = null;
		try {
			ArrayList<ModelPackage> modelPackages = new ArrayList<ModelPackage>();
			
			cursorModelPackages = SQLiteManager.getInstance().launchQuery(query);
			if(cursorModelPackages.getCount()!=0)
			{
				while(cursorModelPackages.moveToNext())
				{
					ModelPackage modelPackage = new ModelPackage();
					modelPackage.fillWithCursor(cursorModelPackages);
					if(modelPackage.school_year_guid.equals(schoolYearGUID))
					{
						modelPackages.add(modelPackage);
					}
				}
				// A fresh adapter per school level; fillingGridsGraphics binds this one to the new
				// grid.
				this.adapter = new AdapterPackagePreview(modelPackages,AdapterPackagePreview.PackageAdapterType.FOR_KIOSK, null);
				fillingGridsGraphics(modelPackages,schoolLevelName);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		finally{
			if(cursorModelPackages!=null)cursorModelPackages.close();
		}
	}
	private void fillingGridsGraphics(final ArrayList<ModelPackage> modelPackages,String schoolLevelName)
	{
		// Inflated against container but not attached; the block is added to containerLayout at
		// the end of this method.
		View blockView = layoutInflater.inflate(R.layout.layout_kiosk_seeall_schoollevel_block, container, false);
		TextView tvSeparatorTitle = (TextView)blockView.findViewById(R.id.tv_kiosk_seeall_separator);
		tvSeparatorTitle.setText(schoolLevelName);
		ExpandableHeightGridView gridSchoolLevel = (ExpandableHeightGridView)blockView.findViewById(R.id.gridview_schoollevel);
		gridSchoolLevel.setExpanded(true);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) gridSchoolLevel.getLayoutParams();
		// Binds the adapter just built for this level, so the grid rows line up with
		// modelPackages.
		gridSchoolLevel.setAdapter(adapter);
		gridSchoolLevel.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id)
			{
				//Showing view
				disableAllButtons();
				disableAllFilterMenues();
				((ActivityContainer)(getActivity())).clickOnKioskPackage(modelPackages.get(position));
			}
		});
		LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		blockView.setLayoutParams(blockParams);
		// Inserts at the running counter, so the Nth level processed becomes the Nth child.
		containerLayout.addView(blockView,this.schoolLevelsViewCounter);
		this.schoolLevelsViewCounter+=1;
	}
	
	//Filters
	private String buildQueryFilters (String schoolLevelGUID)
	{
		// Builds the package query for one level. Example: level 'x', language 'y', area
		// "ALL_GUID" gives "... where school_level_guid = 'x' and language_guid = 'y' and type <>
		// 'alumno'". Rows with type 'alumno' are always excluded.
		String queryFilters = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages where school_level_guid = "+schoolLevelGUID;
		if(!languageGUIDSelected.equals("ALL_GUID")){
			queryFilters+=" and language_guid = "+languageGUIDSelected;
		}
		if(!areasGUIDSelected.equals("ALL_GUID")){
			queryFilters+=" and area_guid = "+areasGUIDSelected;
		}
		queryFilters+=" and type <> 'alumno'";
		return queryFilters;
	}
	/**
	 * Maps a menu layout id to its filter; an id matching none of the three menus falls back to
	 * FILTER_SCHOOLLEVEL.
	 */
	private  FilterID parseFilterId (int parentId)
	{
		FilterID realFilterID = FilterID.FILTER_SCHOOLLEVEL;
		int languageLayoutId = this.filterMenuLanguage.getId();
		int slLayoutId = this.filterMenuSchoolLevel.getId();
		int areasLayoutId = this.filterMenuAreas.getId();
		if(parentId ==languageLayoutId){
			realFilterID = FilterID.FILTER_LANGUAGE;
		}else if(parentId ==areasLayoutId){
			realFilterID = FilterID.FILTER_AREAS;
		}else if(parentId ==slLayoutId){
			realFilterID = FilterID.FILTER_SCHOOLLEVEL;
		}
		return realFilterID ;
	}
	/**
	 * Rebuilds one filter menu from a query. Index 0 is an "All" item carrying "ALL_GUID", and
	 * each row is inserted at cursor position + 1, so the menu follows row order. The label is
	 * always the "name" column; which GUID column is read depends on the menu. Any exception, such
	 * as a language query with no rows making get(1) fail, is logged and leaves the menu partly
	 * built.
	 */
	private void addItemsToFilterMenu(String query,LinearLayout layout)
	{
		try{
		layout.removeAllViews();
		FilterID currentFilterID = parseFilterId(layout.getId());
		Cursor cursorItems = SQLiteManager.getInstance().launchQuery(query);
		
		ArrayList<ViewKioskSeeAllFilterItem> views = new ArrayList<ViewKioskSeeAllFilterItem>();
		ViewKioskSeeAllFilterItem viewKioskSeeAllFilterItem = new ViewKioskSeeAllFilterItem(context);	
		viewKioskSeeAllFilterItem.initializeButton(getResources().getString(R.string.all), "ALL_GUID");
		layout.addView(viewKioskSeeAllFilterItem,0);
		views.add(viewKioskSeeAllFilterItem);
		while(cursorItems.moveToNext())
		{
			ViewKioskSeeAllFilterItem viewKioskSeeAllFilterItem2 = new ViewKioskSeeAllFilterItem(context);
			
			String guidParsed;
        	switch (currentFilterID)
        	{
			case FILTER_AREAS: 
				//si ya tiene el valor de areas_guid, lo pongo tal cual
				//si directamente me da el area_guid, se lo pongo
				if(query.equals("SELECT DISTINCT * FROM i2c_s_areas")){
					String guid = Tools.getDataFromDDBB(cursorItems, "guid");
					guidParsed = Tools.addCuotesAtStartAndEnd(guid);
				}else{
					String guid = Tools.getDataFromDDBB(cursorItems, "area_guid");
					guidParsed = Tools.addCuotesAtStartAndEnd(guid);
				}
			  	break;
			case FILTER_LANGUAGE:
				String guid = Tools.getDataFromDDBB(cursorItems, "guid");
				guidParsed = Tools.addCuotesAtStartAndEnd(guid);
				break;
			case FILTER_SCHOOLLEVEL:
				String schoollevel = Tools.getDataFromDDBB(cursorItems, "school_level_guid");
				guidParsed = Tools.addCuotesAtStartAndEnd(schoollevel);
				break;

			default:
				String defaultCase = Tools.getDataFromDDBB(cursorItems, "guid");
				guidParsed = Tools.addCuotesAtStartAndEnd(defaultCase);
			break;
        	}
			String name = Tools.getDataFromDDBB(cursorItems, "name");
			viewKioskSeeAllFilterItem2.initializeButton(name,guidParsed);	
			layout.addView(viewKioskSeeAllFilterItem2,cursorItems.getPosition()+1);
			views.add(viewKioskSeeAllFilterItem2);
		}
		cursorItems.close();
		// Stores the new list and highlights a default item: "All" for areas and school levels,
		// but the first real language for the language menu. Because of this, refilling a menu
		// also resets its selection.
		switch (currentFilterID) {
		case FILTER_AREAS:
			this.viewKioskSeeAllFilterItemsArea = views;
			this.viewKioskSeeAllFilterItemsArea.get(0).selected();
			this.areasGUIDSelected = this.viewKioskSeeAllFilterItemsLanguage.get(0).getGUID();
			break;
		case FILTER_SCHOOLLEVEL:
			this.viewKioskSeeAllFilterItemsSchoolevel = views;
			this.viewKioskSeeAllFilterItemsSchoolevel.get(0).selected();
			this.schoolLevelGUIDSelected = this.viewKioskSeeAllFilterItemsSchoolevel.get(0).getGUID();
			break;
		case FILTER_LANGUAGE:
			this.viewKioskSeeAllFilterItemsLanguage = views;
			this.viewKioskSeeAllFilterItemsLanguage.get(1).selected();
			this.languageGUIDSelected = this.viewKioskSeeAllFilterItemsLanguage.get(1).getGUID();
			break;
		}
		for (final ViewKioskSeeAllFilterItem currentItem: views) {
			currentItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu is found from the clicked item's parent, which is the LinearLayout
					// it was added to.
					FilterID clickedFilterID = parseFilterId(((View)v.getParent()).getId());
					unSelectAllFilters(clickedFilterID);
					ViewKioskSeeAllFilterItem realCurrentItem = (ViewKioskSeeAllFilterItem)v;
					realCurrentItem.selected();
					switch(clickedFilterID){
					case FILTER_AREAS:
						areasGUIDSelected = realCurrentItem.getGUID();
						break;
					case FILTER_SCHOOLLEVEL:
						schoolLevelGUIDSelected = realCurrentItem.getGUID();
						break;
					case FILTER_LANGUAGE:
						languageGUIDSelected = realCurrentItem.getGUID();
						//Cargar el nombre correcto en el filter camlang
						fillFiltersMenuAfterChangeName(languageGUIDSelected.equals("ALL_GUID"));
						break;
					}
					fillGrids();
				}
			});
		}
		}catch(Exception e)
		{
			l.e("FragmentKioskSeeAll.addItemsToFilterMenu: "+e.toString());
		}
	}
	/**
	 * Clears the highlight on every item of one menu, so only the item clicked next stays
	 * selected.
	 */
	private void unSelectAllFilters(FilterID filterID)
	{
		switch (filterID) {
		case FILTER_AREAS:
			for(ViewKioskSeeAllFilterItem currentItem : this.viewKioskSeeAllFilterItemsArea){
				currentItem.unSelected();
			}
			break;
		case FILTER_SCHOOLLEVEL:
			for(ViewKioskSeeAllFilterItem currentItem : this.viewKioskSeeAllFilterItemsSchoolevel){
				currentItem.unSelected();
			}
			break;
		case FILTER_LANGUAGE:
			for(ViewKioskSeeAllFilterItem currentItem : this.viewKioskSeeAllFilterItemsLanguage){
				currentItem.unSelected();
			}
			break;
		}
	}
	/**
	 * The language menu is filled first. The school-level query string is built before that call,
	 * so it uses the starting language GUID. The area query is built after it, so it uses the
	 * language the menu just selected.
	 */
	private void fillFiltersMenu ()
	{
		String querySchoolLevel = "select * from i2c_aux_school_levels_x_language where school_level_guid in ( select i2c_school_levels.guid from i2c_school_levels where i2c_school_levels.school_year_guid = "+
				schoolYearGUID+" ) and language_guid = "+languageGUIDSelected;
			
		//Rellenar con los valores
		addItemsToFilterMenu("SELECT DISTINCT * FROM i2c_aux_languages", this.filterMenuLanguage);
		addItemsToFilterMenu(querySchoolLevel, this.filterMenuSchoolLevel);
		addItemsToFilterMenu("SELECT DISTINCT * FROM i2c_s_aux_areas_x_language WHERE i2c_s_aux_areas_x_language.language_guid = "+languageGUIDSelected, this.filterMenuAreas);
	}
	/**
	 * With "All" languages, only the area menu is refilled, from the full areas table, and the
	 * school-level menu keeps its items. Otherwise both the school-level and area menus are
	 * refilled for the chosen language.
	 */
	private void fillFiltersMenuAfterChangeName (boolean all)
	{
		if(!all)
		{
			String querySchoolLevel = "select * from i2c_aux_school_levels_x_language where school_level_guid in ( select i2c_school_levels.guid from i2c_school_levels where i2c_school_levels.school_year_guid = "+
					schoolYearGUID+" ) and language_guid = "+languageGUIDSelected;
			addItemsToFilterMenu(querySchoolLevel, this.filterMenuSchoolLevel);
			addItemsToFilterMenu("SELECT DISTINCT * FROM i2c_s_aux_areas_x_language WHERE i2c_s_aux_areas_x_language.language_guid = "+languageGUIDSelected, this.filterMenuAreas);
	
		}
		else{
			addItemsToFilterMenu("SELECT DISTINCT * FROM i2c_s_areas", this.filterMenuAreas);
		}
	}
	private void changeKioskContainerTitle()
	{
		TextView titleText = (TextView)this.view.findViewById(R.id.kiosk_container_title_text);
		ImageView titleImage = (ImageView)this.view.findViewById(R.id.kiosk_container_title_image);
		titleText.setText(getString(R.string.kiosk_title));
		titleImage.setImageResource(R.drawable.quiosco);
	}
	/****************************************************************************
	 * Actions on views
	 ***************************************************************************/
	private void clickOnAreas()
	{
		disableAllButtons();
		if(filterMenuAreas.getVisibility()==View.VISIBLE)
		{
			disableAllFilterMenues();
			this.buttonAreas.unSelected();
		}else{
			disableAllFilterMenues();
			allocateFilterMenu(filterMenuAreas,buttonAreas);
			filterMenuAreas.setVisibility(View.VISIBLE);
			buttonAreas.selected();
		}
	}
	private void clickOnSchoolYears()
	{
		disableAllButtons();
		if(filterMenuSchoolLevel.getVisibility()==View.VISIBLE)
		{
			disableAllFilterMenues();
			buttonSchoolYear.unSelected();
		}else{
			disableAllFilterMenues();
			allocateFilterMenu(filterMenuSchoolLevel,buttonSchoolYear);
			filterMenuSchoolLevel.setVisibility(View.VISIBLE);
			buttonSchoolYear.selected();
		}
	}
	private void clickOnLanguage()
	{
		disableAllButtons();
		if(filterMenuLanguage.getVisibility()==View.VISIBLE)
		{
			disableAllFilterMenues();
			buttonLanguage.unSelected();
		}else{
			disableAllFilterMenues();
			allocateFilterMenu(filterMenuLanguage,buttonLanguage);
			filterMenuLanguage.setVisibility(View.VISIBLE);
			buttonLanguage.selected();
		}
	}
	private void disableAllButtons()
	{
		buttonAreas.unSelected();
		buttonSchoolYear.unSelected();
		buttonLanguage.unSelected();
	}
	private void disableAllFilterMenues()
	{
		filterMenuLanguage.setVisibility(View.INVISIBLE);
		filterMenuAreas.setVisibility(View.INVISIBLE);
		filterMenuSchoolLevel.setVisibility(View.INVISIBLE);
	}
	/**
	 * Places the menu from the button's screen position: x is the button's left edge minus half
	 * the menu width, and y is the button's top plus 1.1 times its height. Example: a button at
	 * (200, 50) with height 40 and a menu 300 wide gives x = 50 and y = 94.
	 */
	private void allocateFilterMenu(View filterMenu,View reference)
	{
		int [] location = new int[2];
		reference.getLocationOnScreen(location);
		filterMenu.setX(location[0]-(filterMenu.getWidth()/2));
		filterMenu.setY(location[1]+(reference.getHeight()*1.1f));
	}
	/****************************************************************************
	 * Updating adapter
	 ***************************************************************************/
	public void updateAdapter(){
		try{
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}catch(Exception e){
			Log.e("Error","adapter no inicialzado");
			e.printStackTrace();
		}
	}
	
	/******************************************************
	 * Progress Dialog: Loading Package
	 ******************************************************/
	
	public void setDialogMessage(String message){
		// The message is shown after the R.string.loading text, separated by a space.
		loadingDialog.setMessage(getResources().getString(R.string.loading)+" "+message);
	}
	
	private void showLoading() {
	    // Posted to the UI thread so it can be called from any thread; it needs the fragment to be
	    // attached, because getActivity() must not be null.
	    getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	loadingDialog.show();
	        }
	    });
	}
	
	private void hideLoading() {
	    getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	loadingDialog.dismiss();
	        }
	    });
	}
	
}
