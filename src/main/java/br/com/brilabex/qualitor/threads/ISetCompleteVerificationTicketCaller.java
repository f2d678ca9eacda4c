package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for completing a ticket verification: success carries no data, failure carries
 * a message, cancellation is separate, plus a Context.
 */
public interface ISetCompleteVerificationTicketCaller {
	public void setCompleteVerificationTicketNOK(String message);
	public void setCompleteVerificationTicketOK();
	public void setCompleteVerificationTicketCanceled();
	public Context getContext();	
}
