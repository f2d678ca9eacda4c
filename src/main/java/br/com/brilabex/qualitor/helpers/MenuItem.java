/*
 * Value object filled from a server JSON object. optString turns any missing key into an empty
 * string, so no field is ever null after construction. It is Serializable with a fixed
 * serialVersionUID, which lets it be stored and read back.
 */
package br.com.brilabex.qualitor.helpers;

import java.io.Serializable;

import org.json.JSONObject;

// One server-defined row of the side menu (loadMainMenu), cached offline as "listMenu"
public class MenuItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String type = "";
	private String title = "";
	private String url = "";
	private String service = "";
	private String icon = "";

	/**
	 * Leaves every field empty; only type, title and icon can be set afterwards.
	 */
	public MenuItem() {
	}

	public MenuItem(JSONObject json) {
		id = json.optString("id");
		type = json.optString("type");
		title = json.optString("title");
		url = json.optString("url");
		service = json.optString("service");
		icon = json.optString("icon");
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getService() {
		return service;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
