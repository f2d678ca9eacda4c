/*
 * Callback contract for a TemplateAddInf load, reporting a JSONArray on success, a message on
 * failure, or cancellation, and exposing a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadTemplateAddInfCaller {
	public void loadTemplateAddInfNOK(String message);
	public void loadTemplateAddInfOK(JSONArray dataResult);
	public void loadTemplateAddInfCanceled();
	
	public Context getContext();	
}
