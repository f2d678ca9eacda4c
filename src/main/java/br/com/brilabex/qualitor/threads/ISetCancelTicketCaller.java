package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for cancelling a ticket: data-free success, failure with a message,
 * cancellation, and a Context.
 */
public interface ISetCancelTicketCaller {
	public void setCancelTicketNOK(String message);
	public void setCancelTicketOK();
	public void setCancelTicketCanceled();
	public Context getContext();	
}
