/*
 * Callback contract for a users load, reporting a JSONArray on success, a message on failure, or
 * cancellation, plus a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadUsersCaller {
	public void loadUsersNOK(String message);
	public void loadUsersOK(JSONArray dataResult);
	public void loadUsersCanceled();
	public Context getContext();	
}
