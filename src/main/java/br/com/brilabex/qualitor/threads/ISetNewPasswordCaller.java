package br.com.brilabex.qualitor.threads;

import android.content.Context;

/**
 * Callback contract for setting a new password; unlike most siblings, success also delivers a
 * message text.
 */
public interface ISetNewPasswordCaller {
	public void setNewPasswordNOK(String message);
	public void setNewPasswordOK(String message);
	public void setNewPasswordCanceled();	
	public Context getContext();
}
