/*
 * Callback contract for a ticket templates load, reporting a JSONArray on success, a message on
 * failure, or cancellation, and exposing a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadTicketTemplatesCaller {
	public void loadTicketTemplatesNOK(String message);
	public void loadTicketTemplatesOK(JSONArray dataResult);
	public void loadTicketTemplatesCanceled();
	public Context getContext();
}
