/*
 * Callback contract for a teams load, reporting a JSONArray on success, a message on failure, or
 * cancellation, and exposing a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadTeamsCaller {
	public void loadTeamsNOK(String message);
	public void loadTeamsOK(JSONArray dataResult);
	public void loadTeamsCanceled();
	
	public Context getContext();	
}
