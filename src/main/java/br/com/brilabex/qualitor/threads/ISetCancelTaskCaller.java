package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for cancelling a task: data-free success, failure with a message,
 * cancellation, and a Context.
 */
public interface ISetCancelTaskCaller {
	public void setCancelTaskNOK(String message);
	public void setCancelTaskOK();
	public void setCancelTaskCanceled();
	public Context getContext();	
}
