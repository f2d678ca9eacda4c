package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for starting a ticket: data-free success, failure with a message,
 * cancellation, and a Context.
 */
public interface ISetStartTicketCaller {
	public void setStartTicketNOK(String message);
	public void setStartTicketOK();
	public void setStartTicketCanceled();
	public Context getContext();	
}
