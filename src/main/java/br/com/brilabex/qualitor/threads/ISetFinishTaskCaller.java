package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for finishing a task: data-free success, failure with a message, cancellation,
 * and a Context.
 */
public interface ISetFinishTaskCaller {
	public void setFinishTaskNOK(String message);
	public void setFinishTaskOK();
	public void setFinishTaskCanceled();
	public Context getContext();	
}
