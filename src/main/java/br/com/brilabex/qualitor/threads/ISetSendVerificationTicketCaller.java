package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for sending a ticket to verification: data-free success, failure with a
 * message, cancellation, and a Context accessor.
 */
public interface ISetSendVerificationTicketCaller {
	public void setSendVerificationTicketNOK(String message);
	public void setSendVerificationTicketOK();
	public void setSendVerificationTicketCanceled();
	public Context getContext();	
}
