/*
 * Callback contract for a ticket follow-up load, reporting a JSONArray on success, a message on
 * failure, or cancellation, and exposing a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadTicketFollowUpCaller {
	public void loadTicketFollowUpNOK(String message);
	public void loadTicketFollowUpOK(JSONArray dataResult);
	public void loadTicketFollowUpCanceled();
	
	public Context getContext();	
}
