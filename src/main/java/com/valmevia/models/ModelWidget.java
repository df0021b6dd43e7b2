/*
 * Represents one widget record tied to a package and an author, built from explicit values or from
 * a database cursor. fillWithCursor reads the row and converts its dates to server format. It
 * takes package_type from ModelsLibrary's selected package, decides ownership against
 * CurrentUser.guid, and fills the author's name and avatar from ActivityReader.hmUsersForWidgets,
 * so both must be set up first.
 */
package com.valmevia.models;

import android.database.Cursor;

import com.valmevia.activities.ActivityReader;
import com.valmevia.server.ServerManager;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

import java.util.ArrayList;

public class ModelWidget {
	private String user_name;
	private String user_surname;
	private String user_id;
	private String user_guid;
	private int package_id;
	private String item_identifier;
	private String data;
	private String guid;
	private String type;
	private String is_public;
	private String id;
	private String file = null;
	private String created_at;
	private String modified_at;
	private String deleted_at;
	private String package_guid;
	private String is_owned;
	public ArrayList<ModelWidget> comments;
	public String parent_guid;
	public String package_type;
	
	private String s_id;
	
	private String group_id;
	
	private String date_created = null;
	private String date_created_fmt = null;
	private String user_avatar_web = null;
	private String file_blob = null;
	private String user_avatar = null;
	
	/**
	 * parent_guid and package_type start as the four-letter string "null", not a null reference,
	 * and comments stays null until fillWithCursor creates it.
	 */
	public ModelWidget(){
		this.parent_guid = "null";
		this.package_type = "null";
	}
	/**
	 * Widget completo 
	 */

	public ModelWidget (String user_name, String user_surname, String user_id,
			String user_guid, String item_identifier, String data,
			String guid, String type, int is_public, String id, String file, String user_avatar_web, String created_at, String package_guid, String file_blob, String parent_guid, String package_type) {	
		this.user_name = user_name;
		this.user_surname = user_surname;
		this.user_id = user_id;
		this.user_guid = user_guid;
		this.item_identifier = item_identifier;
		this.data = data;
		this.guid = guid;
		this.type = type;
		this.is_public = is_public + "";
		this.id = id;
		this.file = file;
		// user_guid always ends up as the current user's guid, whatever the user_guid argument holds. This is
		// why is_owned is fixed at "1".
		this.user_guid = CurrentUser.guid;
		this.created_at = created_at;
		this.package_guid = package_guid;
		this.is_owned = "1";
		this.s_id = id;
		this.parent_guid = parent_guid;
		this.package_type = package_type;
		// date_created keeps the raw created_at, while date_created_fmt holds the copy reformatted
		// by Tools.changeDateFormatToDateFmt.
		this.date_created = created_at;
		this.date_created_fmt = Tools.changeDateFormatToDateFmt(created_at);
		this.user_avatar_web = user_avatar_web;
		
		// A defined avatar name becomes a URL under /customAvatarWeb/ on localhost at
		// ServerManager.INITIAL_PORT. Otherwise the field holds the literal "dummy".
		if(Tools.isDefined(this.user_avatar_web)){
			this.user_avatar_web = "http://localhost:" + ServerManager.INITIAL_PORT + "/customAvatarWeb/" + this.user_avatar_web;
		}
		else{
			this.user_avatar_web = "dummy";
		}
		
		comments = new ArrayList<ModelWidget>();
		
		l.i("------Creo widget con id " + id + " this.user_avatar_web " + this.user_avatar_web);
	}
	
	public void fillWithCursor(Cursor widgets, boolean file_blob) {
		try {
			if (this.comments == null)
				this.comments = new ArrayList<ModelWidget>();
			
			this.item_identifier = Tools.getDataFromDDBB(widgets,"item_identifier");
			
			this.data = Tools.getDataFromDDBB(widgets,"data");
			l.i("widgets data field: " +data);
			this.guid = Tools.getDataFromDDBB(widgets,"guid");
			this.type = Tools.getDataFromDDBB(widgets, "type");
			this.file = Tools.getDataFromDDBB(widgets, "file");
			// An undefined file column is stored as null rather than whatever
			// Tools.getDataFromDDBB returned.
			if(!Tools.isDefined(this.file)){
				this.file = null;
			}
			this.date_created = Tools.getDataFromDDBB(widgets,"date_created");
			this.user_guid = Tools.getDataFromDDBB(widgets,"user_guid");
			this.created_at = Tools.getDataFromDDBB(widgets,"created_at");
			this.modified_at = Tools.getDataFromDDBB(widgets,"modified_at");
			this.deleted_at = Tools.getDataFromDDBB(widgets,"deleted_at");
			
		
			// The three conversions share one try, so if modified_at fails to convert,
			// date_created and created_at keep their device format and loading continues.
			try {
				if(Tools.isDefined(this.modified_at)){
					this.modified_at = Tools.convertDateFromDeviceToServer(this.modified_at);
				}
				if(Tools.isDefined(this.date_created)){
					this.date_created = Tools.convertDateFromDeviceToServer(this.date_created);
				}
				if(Tools.isDefined(this.created_at)){
					this.created_at = Tools.convertDateFromDeviceToServer(this.created_at);
				}
			
			} catch (Exception e) {
				l.e("Error al modificar los tiempos.");
				e.printStackTrace();
			}
			
			// This copy is taken after conversion, so date_created_fmt carries the server-format
			// value rather than the reformatted one the full constructor produces.
			this.date_created_fmt = this.date_created;
			if(!Tools.isDefined(this.deleted_at)){
				this.deleted_at = null;
			}
			this.package_guid = Tools.getDataFromDDBB(widgets,"package_guid");
			this.parent_guid = Tools.getDataFromDDBB(widgets,"parent_guid");
			this.is_public = Tools.getDataFromDDBB(widgets,"is_public");
			
			if(!Tools.isDefined(this.parent_guid)){
				this.parent_guid = null;
			}
			// If no package is selected, getPackageSelected returns null and the exception lands
			// in the outer catch. That skips file_blob, ownership and the author lookup for this
			// row.
			if(Tools.isDefined(ModelsLibrary.getInstance().getPackageSelected().type)){
				this.package_type = ModelsLibrary.getInstance().getPackageSelected().type;
			}
			l.i("package_type: " + this.package_type);
			// The blob column is read only on request. Otherwise file_blob keeps its previous
			// value.
			if(file_blob){
				this.file_blob = Tools.getDataFromDDBB(widgets, "file_blob");
			}
			// A row with an author is owned when that author's guid equals CurrentUser.guid. A row
			// without one is claimed for the current user and marked owned.
			if(Tools.isDefined(user_guid)){
				this.is_owned = CurrentUser.guid.equals(user_guid)?"1":"0";
			}
			else{
				this.user_guid = CurrentUser.guid;
				this.is_owned = "1";
			}
			
			// When the author guid is not in the map, user_name, user_surname and the avatar
			// fields keep whatever they held before.
			if(ActivityReader.hmUsersForWidgets.containsKey(this.user_guid)){
				l.i("-------------------------ModelUserForWidgets: " + this.user_guid);
				ModelUserForWidgets mufw = ActivityReader.hmUsersForWidgets.get(this.user_guid);
				l.i("mufw: " + mufw);
				this.user_name = mufw.name;
				this.user_surname = mufw.surname;
				l.i("--------  avatar: " + mufw.avatar + " | name: " + mufw.name);
				// Both avatar fields point at the author's file on localhost at the current server
				// port. Without an avatar, user_avatar is null and user_avatar_web falls back to
				// dummy.jpg.
				if(Tools.isDefined(mufw.avatar)){
					this.user_avatar = "http:\\\\localhost:" + ServerManager.getInstance().getPort() + "\\customAvatarWeb\\" + mufw.avatar;
					this.user_avatar_web = this.user_avatar;
				}
				else{
					this.user_avatar = null;
					this.user_avatar_web = "http:\\\\localhost:" + ServerManager.getInstance().getPort() + "\\customAvatarWeb\\dummy.jpg";
				}
			}
			else{
				l.i("no se encuentra ese guid " + this.user_guid);
			}
					
		} catch (Exception e) {
			l.e("ModelWidget.FillWithCursor: " + e.toString());
			e.printStackTrace();
		}
	}
	public String getGuid() {
		return this.guid;
	}
	public String getPackageGuid() {
		return this.package_guid;
	}
	public String getDeletedAt() {
		return deleted_at;
	}
	public boolean isDeleted() {
		return Tools.isDefined(this.deleted_at);
	}
	public void setGroupId(String group_id) {
		this.group_id = group_id;
	}
	public void setPackageType(String packageType) {
		this.package_type = packageType;
	}
	
	
}
