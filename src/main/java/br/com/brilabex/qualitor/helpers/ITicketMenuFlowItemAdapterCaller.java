package br.com.brilabex.qualitor.helpers;

import android.content.Context;

/**
 * Implemented by the screen that hosts the flow menu, to receive item clicks.
 */
public interface ITicketMenuFlowItemAdapterCaller {
	// TicketMenuFlowItemAdapter passes the flow action's stageId and stageTypeId
	void onMenuFlowItemClick(String stageId, String stageTypeId);
	Context getContext();
}
