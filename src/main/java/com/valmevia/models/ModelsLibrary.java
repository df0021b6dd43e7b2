/*
 * Keeps one shared catalogue of available packages, items and files, plus the selected package and
 * the selected group ids, reached through getInstance. initialize must run before the list
 * methods, because the lists start null. resetModelsLibrary empties them in place.
 * pauseAllDownloads, resetAllPackagesDownloadState and getRoleType all walk the shared instance's
 * package list.
 */
package com.valmevia.models;

import com.valmevia.configuration.Configuration;
import com.valmevia.download.DownloadManagerPackages;
import com.valmevia.download.Downloadable;
import com.valmevia.tools.l;

import java.util.ArrayList;
import java.util.HashMap;

public class ModelsLibrary {

	/**
	 * Created lazily by getInstance. The public constructor can still make separate objects, whose
	 * own fields the package-walking methods ignore.
	 */
	private static ModelsLibrary instance = null;
	
	private ArrayList<ModelPackage> packagesAvailable;
	private ArrayList<ModelItem> itemsAvailable; 
	private ArrayList<ModelFile> filesAvailable; 
	private ModelPackage packageSelected;
	
	public HashMap<String, ModelItemXml> itemsXml;
	/**
	 * Both group selectors read "-1" until set.
	 */
	private String groupS_id = "-1";
	private String groupGuid = "-1";
	
	public ModelsLibrary(){
		
	}
	
	public static ModelsLibrary getInstance() {
		if (instance == null) {
			instance = new ModelsLibrary();
		}
		return instance;
	}
	
	/**
	 * Replaces the three lists with new empty ones, so references handed out earlier keep pointing
	 * at the old lists.
	 */
	public void initialize() {
		l.i("paquetes inicializidos");
		packagesAvailable = new ArrayList<ModelPackage> ();
		itemsAvailable = new ArrayList<ModelItem>();
		filesAvailable = new ArrayList<ModelFile>();
	}
	
	//local library
	/**
	 * @return the packagesAvailable
	 */
	public ArrayList<ModelPackage> getPackagesAvailable() {
		return packagesAvailable;
	}

	/**
	 * @param packagesAvailable the packagesAvailable to set
	 */
	public void setPackagesAvailable(ArrayList<ModelPackage> packagesAvailable) {
		this.packagesAvailable = packagesAvailable;
	}
	
	public ArrayList<ModelItem> getItemsAvailable() {
		return itemsAvailable;
	}

	public void setItemsAvailable(ArrayList<ModelItem> itemsAvailable) {
		this.itemsAvailable = itemsAvailable;
	}

	public ArrayList<ModelFile> getFilesAvailable() {
		return filesAvailable;
	}

	public void setFilesAvailable(ArrayList<ModelFile> filesAvailable) {
		this.filesAvailable = filesAvailable;
	}

	public ModelPackage getPackageSelected() {
		return packageSelected;
	}

	public void setPackageSelected(ModelPackage packageSelected) {
		this.packageSelected = packageSelected;
	}
	
	/**
	 * Only packages in the DOWNLOADING state are passed to DownloadManagerPackages for pausing.
	 * Any exception is logged and the loop stops there.
	 */
	public void pauseAllDownloads() {
		try {
			l.i("modelsLibrary: " + ModelsLibrary.getInstance().getPackagesAvailable());
			if(ModelsLibrary.getInstance() != null){
				l.i("ModelsLibrary.getInstance NO es null");
				if(ModelsLibrary.getInstance().getPackagesAvailable() != null){
					l.i("ModelsLibrary.getInstance.getPackagesAvailable NO es null");
					for(ModelPackage p : ModelsLibrary.getInstance().getPackagesAvailable()) {
						if(p.downloadState == Downloadable.DownloadState.DOWNLOADING){
							DownloadManagerPackages.getInstance().pause(p);
						}
					}
				}
			}
		} catch (Exception e) {
			l.e("Error pausing downloads " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks every package ON_CLOUD, whatever its state. A null list throws into the catch and is
	 * only logged.
	 */
	public void resetAllPackagesDownloadState() {
		try {
			for(ModelPackage p : ModelsLibrary.getInstance().getPackagesAvailable()) {
				p.setDownloadState(Downloadable.DownloadState.ON_CLOUD);
			}
		} catch (Exception e) {
			l.e("Error resetAllPackagesDownloadState downloads " + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * This method returns the type of the (role) logged user.
	 * It is a teacher if it has one teacher package at least, student in other case.
	 */
	public Configuration.RoleType getRoleType() {
		// Returns TEACHER on the first package whose type differs from Configuration.keyStudent.
		// It returns STUDENT only when every package is a student package, which includes an empty
		// list. p.type must be non-null.
		Configuration.RoleType r = Configuration.RoleType.TEACHER;
		for(ModelPackage p : ModelsLibrary.getInstance().getPackagesAvailable()) {
			if(!p.type.equals(Configuration.keyStudent)) {
				r = Configuration.RoleType.TEACHER;
				return r;
			}
		}
		r = Configuration.RoleType.STUDENT;
		return r;
	}
	
	public void resetModelsLibrary() {
		l.i("paquetes reseteados");
		try {			
			// clear() keeps the same list objects, so callers holding them see them emptied.
			// Before initialize the lists are null and the error is only logged.
			this.packagesAvailable.clear();
			this.itemsAvailable.clear();
			this.filesAvailable.clear();
			
		} catch (Exception e) {
			l.e("error al resetear paquetes: " + e);
		}
		
	}
	public void setGroupSIdSelected(String group_s_id) {
		this.groupS_id = group_s_id;
	}
	public void setGroupGuidSelected(String group_guid) {
		this.groupGuid = group_guid;		
	}
	public String getGroupSIdSelected() {
		return this.groupS_id;
	}
	public String getGroupGuidSelected() {
		return this.groupGuid;
	}

}
