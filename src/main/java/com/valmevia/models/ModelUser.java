/*
 * Holds one user's record as plain public strings: role, terms acceptance, device and download
 * preferences, and created, modified, deleted and synced timestamps. Two constructors fill it, and
 * they differ only in whether avatar and avatar_blob are set.
 */
package com.valmevia.models;

public class ModelUser {
	public String id;
	/**
	 * Both constructors assign rol from their argument, so this default is replaced in every
	 * instance, even by null.
	 */
	public String rol = "normal";
	public String name;
	public String username;
	public String surname;
	public String has_accepted_terms;
	public String device_name;
	public String download_wifi_only;
	public String created_at;
	public String modified_at;
	public String deleted_at;
	public String synced_at;
	public String guid;
	public String avatar;
	public String avatar_blob;
	
	/**
	 * Leaves avatar and avatar_blob null. The delete_at argument is stored in deleted_at.
	 */
	public ModelUser(String id, String name, String rol, String username,
			String surname, String has_accepted_terms, String device_name,
			String download_wifi_only, String created_at, String modified_at,
			String delete_at, String synced_at, String guid) {
		super();
		this.id = id;
		this.name = name;
		this.rol = rol;
		this.username = username;
		this.surname = surname;
		this.has_accepted_terms = has_accepted_terms;
		this.device_name = device_name;
		this.download_wifi_only = download_wifi_only;
		this.created_at = created_at;
		this.modified_at = modified_at;
		this.deleted_at = delete_at;
		this.synced_at = synced_at;
		this.guid = guid;
	}
	
	/**
	 * Works like the shorter constructor but also sets avatar and avatar_blob, which sit between
	 * surname and has_accepted_terms in the argument order.
	 */
	public ModelUser(String id, String name, String rol, String username,
			String surname, String avatar, String avatar_blob, String has_accepted_terms,
			String device_name, String download_wifi_only, String created_at,
			String modified_at, String delete_at, String synced_at,
			String guid) {
		this.id = id;
		this.name = name;
		this.rol = rol;
		this.username = username;
		this.surname = surname;
		this.avatar = avatar;
		this.avatar_blob = avatar_blob;
		this.has_accepted_terms = has_accepted_terms;
		this.device_name = device_name;
		this.download_wifi_only = download_wifi_only;
		this.created_at = created_at;
		this.modified_at = modified_at;
		this.deleted_at = delete_at;
		this.synced_at = synced_at;
		this.guid = guid;
	}

	
}
