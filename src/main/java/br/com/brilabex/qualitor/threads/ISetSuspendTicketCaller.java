package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for suspending a ticket: data-free success, failure with a message,
 * cancellation, and a Context accessor.
 */
public interface ISetSuspendTicketCaller {
	public void setSuspendTicketNOK(String message);
	public void setSuspendTicketOK();
	public void setSuspendTicketCanceled();
	public Context getContext();	
}
