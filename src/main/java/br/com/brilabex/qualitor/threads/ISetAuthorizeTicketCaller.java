/*
 * Callbacks an authorize-ticket request reports to: a message on failure or on success, a
 * cancellation, and a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

public interface ISetAuthorizeTicketCaller {
	public void setAuthorizeTicketNOK(String message);
	public void setAuthorizeTicketOK(String message);
	public void setAuthorizeTicketCanceled();
	public Context getContext();	
}
