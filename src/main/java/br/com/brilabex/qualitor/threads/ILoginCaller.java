/*
 * Callback contract for a login: besides success, failure and cancellation, it has separate
 * failure calls for connection errors and an invalid user or password, and passes JSONArray data
 * when a company or customer must be selected.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoginCaller {
	public void loginCanceled();
	public void loginOK();
	public void loginNOK(String message);
	public void loginConnectionError(String message);
	public void loginInvalidUserPwd(String message);
	
	public Context getContext();
	public void selectCompany(JSONArray dataResult);
	public void selectCustomer(JSONArray dataResult);
}
