/*
 * Callback for a task row's title and description when tapped, plus a Context source.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;

public interface ITicketUpdateTicketTaskAdapterCaller {
	void onTicketTaskDescriptionClick(String title, String desc);
	Context getContext();
}
