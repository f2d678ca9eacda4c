package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for posting a follow-up: data-free success, failure with a message,
 * cancellation, and a Context.
 */
public interface ISetFollowUpCaller {
	public void setFollowUpNOK(String message);
	public void setFollowUpOK();
	public Context getContext();		
	public void setFollowUpCanceled();	
}
