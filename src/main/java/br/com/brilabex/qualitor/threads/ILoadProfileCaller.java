/*
 * Callback contract for a profile load, reporting a JSONArray on success, a message on failure, or
 * cancellation, and exposing a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadProfileCaller {
	public void loadProfileNOK(String message);
	public void loadProfileOK(JSONArray dataResult);
	public void loadProfileCanceled();
	
	public Context getContext();
}
