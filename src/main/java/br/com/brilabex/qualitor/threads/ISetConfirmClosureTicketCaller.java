package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for confirming a ticket closure: data-free success, failure with a message,
 * cancellation, and a Context accessor.
 */
public interface ISetConfirmClosureTicketCaller {
	public void setConfirmClosureTicketNOK(String message);
	public void setConfirmClosureTicketOK();
	public void setConfirmClosureTicketCanceled();
	public Context getContext();	
}
