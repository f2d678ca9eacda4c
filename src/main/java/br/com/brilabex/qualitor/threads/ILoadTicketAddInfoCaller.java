/*
 * Callback contract for a TicketAddInfo load, reporting a JSONArray on success, a message on
 * failure, or cancellation, and exposing a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadTicketAddInfoCaller {
	public void loadTicketAddInfoNOK(String message);
	public void loadTicketAddInfoOK(JSONArray dataResult);
	public void loadTicketAddInfoCanceled();
	
	public Context getContext();	
}
