package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for setting a flow: data-free success, failure message, cancellation, and a
 * Context.
 */
public interface ISetFlowCaller {
	public void setFlowNOK(String message);
	public void setFlowOK();
	public void setFlowCanceled();
	public Context getContext();	
}
