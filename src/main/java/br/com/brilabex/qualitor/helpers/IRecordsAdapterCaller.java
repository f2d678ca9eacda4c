/*
 * Callbacks a records adapter invokes with the tapped list-item view for ticket and task rows
 * (open, address, sync, sync error), plus a Context.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.View;

public interface IRecordsAdapterCaller {
    void onTicketSyncErrorClick(View ticketRecordListItem);
    void onTicketSyncClick(View ticketRecordListItem);
    void onTaskClick(View taskRecordListItem);
    void onTicketAddressClick(View ticketRecordListItem);
    void onTaskAddressClick(View taskRecordListItem);
    void onTicketClick(View ticketRecordListItem);
    Context getContext();
}
