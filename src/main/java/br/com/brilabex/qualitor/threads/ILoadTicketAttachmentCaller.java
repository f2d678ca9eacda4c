/*
 * Callback contract for a ticket attachment load, reporting a JSONArray on success, a message on
 * failure, or cancellation, and also exposing a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadTicketAttachmentCaller {
	public void loadTicketAttachmentNOK(String message);
	public void loadTicketAttachmentOK(JSONArray dataResult);
	public void loadTicketAttachmentCanceled();
	
	public Context getContext();		
}
