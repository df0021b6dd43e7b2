package com.valmevia.models;


/**
 * Public fields are set directly by callers or by the full constructor. The no-argument constructor leaves every field null.
 */
public class ModelUserGroup {
	public String id;
	public String name;
	public String surname;
	public String surname2;
	public String username;
	public String avatar;
	public String guid;
	public ModelUserGroup() {
		
	}
	public ModelUserGroup(String id, String name, String username, String surname, String surname2, String avatar, String guid, String group_id, String group_owner_id, String avatar_href) {
		this.id = id;
		this.name = name;
		this.username = username;
		this.surname = surname;
		this.surname2 = surname2;
		this.avatar = avatar;
		this.guid = guid;
		this.group_id = group_id;
		this.group_owner_id = group_owner_id;
		this.avatar_href = avatar_href;
	}
	public String group_id;
	public String group_owner_id;
	public String avatar_href;
}
