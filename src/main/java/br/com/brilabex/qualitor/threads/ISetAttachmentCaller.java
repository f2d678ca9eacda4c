package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for setting an attachment: failure and cancellation identify it by an ID
 * string, while success returns a key string.
 */
public interface ISetAttachmentCaller {
	public void setAttachmentNOK(String strID, String message);
	public void setAttachmentOK(String strKey);
	public void setAttachmentCanceled(String strID);
	
	public Context getContext();		
}
