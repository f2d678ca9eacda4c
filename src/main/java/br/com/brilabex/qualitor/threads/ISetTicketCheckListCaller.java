package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for setting a ticket checklist: data-free success, failure with a message,
 * cancellation, and a Context accessor.
 */
public interface ISetTicketCheckListCaller {
	public void setTicketCheckListNOK(String message);
	public void setTicketCheckListOK();
	public void setTicketCheckListCanceled();
	public Context getContext();	
}
