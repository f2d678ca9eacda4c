/*
 * Callbacks an adapter uses for additional-info clicks, email sending and Context access.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;

public interface ITicketAddInfAdapterCaller {
    void onAddInfClick(String addInfId);

    Context getContext();

    void onSendEmail();
}
