package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for finishing a ticket: data-free success, failure with a message,
 * cancellation, and a Context.
 */
public interface ISetFinishTicketCaller {
	public void setFinishTicketNOK(String message);
	public void setFinishTicketOK();
	public void setFinishTicketCanceled();
	public Context getContext();	
}
