package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for marking a record read: data-free success, failure with a message,
 * cancellation, and a Context.
 */
public interface ISetReadRecordCaller {
	public void setReadRecordNOK(String message);
	public void setReadRecordOK();
	public void setReadRecordCanceled();
	
	public Context getContext();		
}
