/*
 * Callback contract for a records load; the failure call also carries a flag that sets connection
 * errors apart from other failures.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadRecordsCaller {
	public void loadRecordsNOK(String message, boolean isConnectionError);
	public void loadRecordsOK(JSONArray dataResult);
	public void loadRecordsCanceled();
	
	public Context getContext();
}
