/*
 * Callbacks an attachment-list adapter uses to report a tap or a long press at a row position,
 * together with the pressed view, and to get a Context.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.View;

public interface ITicketFollowUpAttachAdapterCaller {
	void onFollowUpAttachClick(int position);
	void onFollowUpAttachLongClick(int position, View view);
	Context getContext();
}
