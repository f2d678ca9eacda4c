/*
 * Callbacks a stats loader reports to: failure message, two counts on success, cancellation, and a
 * Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

public interface ILoadStatsCaller {
	public void loadStatsNOK(String message);
	public void loadStatsOK(int newRec, int overRec);
	public void loadStatsCanceled();
	
	public Context getContext();		
}
