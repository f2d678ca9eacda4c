/*
 * Callbacks a SuspReason loader reports to: failure message, two counts on success, cancellation,
 * and a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

public interface ILoadSuspReasonCaller {
	public void loadSuspReasonNOK(String message);
	public void loadSuspReasonOK(int newRec, int overRec);
	public void loadSuspReasonCanceled();
	
	public Context getContext();	
}
