package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for reopening a task: data-free success, failure with a message, cancellation,
 * and a Context.
 */
public interface ISetReopenTaskCaller {
	public void setReopenTaskNOK(String message);
	public void setReopenTaskOK();
	public void setReopenTaskCanceled();
	public Context getContext();	
}
