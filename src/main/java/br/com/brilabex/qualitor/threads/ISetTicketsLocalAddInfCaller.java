package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for a TicketsLocalAddInf batch: it reports only completion, a connection error
 * with a message, or cancellation.
 */
public interface ISetTicketsLocalAddInfCaller {
	public void setTicketsLocalAddInfConnectionError(String message);
	public void setTicketsLocalAddInfFinished();
	public void setTicketsLocalAddInfCanceled();
	public Context getContext();	
}
