package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for a ticket approval: success carries no data, failure carries a message,
 * cancellation is separate, plus a Context.
 */
public interface ISetApproveTicketCaller {
	public void setApproveTicketNOK(String message);
	public void setApproveTicketOK();
	public void setApproveTicketCanceled();
	public Context getContext();	
}
