package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for updating a ticket task: data-free success, failure with a message,
 * cancellation, and a Context accessor.
 */
public interface ISetUpdateTicketTaskCaller {
	public void setUpdateTicketTaskNOK(String message);
	public void setUpdateTicketTaskOK();
	public void setUpdateTicketTaskCanceled();
	public Context getContext();	
}
