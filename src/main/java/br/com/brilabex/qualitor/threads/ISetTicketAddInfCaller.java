package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for setting TicketAddInf; connection errors have their own call, apart from
 * the general failure with a message.
 */
public interface ISetTicketAddInfCaller {
	public void setTicketAddInfConnectionError(String message);
	public void setTicketAddInfNOK(String message);
	public void setTicketAddInfOK();
	public void setTicketAddInfCanceled();
	public Context getContext();	
}
