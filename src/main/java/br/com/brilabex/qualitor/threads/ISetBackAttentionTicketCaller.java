package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for the BackAttentionTicket action: success carries no data, failure carries a
 * message, cancellation is separate, plus a Context.
 */
public interface ISetBackAttentionTicketCaller {
	public void setBackAttentionTicketNOK(String message);
	public void setBackAttentionTicketOK();
	public void setBackAttentionTicketCanceled();
	public Context getContext();	
}
