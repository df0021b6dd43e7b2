/*
 * Carries the avatar, name and surname that widgets show for their author.
 */
package com.valmevia.models;

public class ModelUserForWidgets {
	public String avatar = "";
	public String name = "";
	public String surname = "";

	public ModelUserForWidgets(String avatar, String name, String surname) {
		this.avatar = avatar;
		this.name = name;
		this.surname = surname;
	}
}
