package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for transferring a ticket: data-free success, failure with a message,
 * cancellation, and a Context accessor.
 */
public interface ISetTransferTicketCaller {
	public void setTransferTicketNOK(String message);
	public void setTransferTicketOK();
	public void setTransferTicketCanceled();
	public Context getContext();	
}
