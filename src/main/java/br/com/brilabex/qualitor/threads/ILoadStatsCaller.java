package br.com.brilabex.qualitor.threads;

import android.content.Context;

public interface ILoadStatsCaller {
	public void loadStatsNOK(String message);
	public void loadStatsOK(int wTickets, int myTickets);
	public void loadStatsCanceled();
	
	public Context getContext();		
}
