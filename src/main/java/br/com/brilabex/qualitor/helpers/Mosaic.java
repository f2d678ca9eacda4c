/*
 * Value object filled from a server JSON object. Missing keys become empty strings, and it has no
 * setters, so it cannot change after construction.
 */
package br.com.brilabex.qualitor.helpers;

import java.io.Serializable;

import org.json.JSONObject;

// One tile of the home dashboard (loadDashboard), cached offline as "listMosaic"
public class Mosaic implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type = "";
	private String title = "";
	private String url = "";
	private String service = "";
	private String serviceStatus = "";

	public Mosaic(JSONObject json) {
		type = json.optString("type");
		title = json.optString("title");
		url = json.optString("url");
		service = json.optString("service");
		serviceStatus = json.optString("serviceStatus");
		// A missing or empty serviceStatus is stored as "0", so callers always get a non-empty
		// status.
		if (serviceStatus.length() == 0) serviceStatus = "0";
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

	public String getServiceStatus() {
		return serviceStatus;
	}
}
