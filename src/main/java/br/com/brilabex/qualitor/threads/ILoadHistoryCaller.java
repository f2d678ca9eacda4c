/*
 * Callback contract for a history load; unlike the sibling loads, success delivers a single
 * JSONObject rather than a JSONArray.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONObject;

public interface ILoadHistoryCaller {

	public void loadHistoryNOK(String message);
	public void loadHistoryOK(JSONObject dataResult);
	public void loadHistoryCanceled();
	public Context getContext();	
}
