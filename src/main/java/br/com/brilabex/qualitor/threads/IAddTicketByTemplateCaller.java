/*
 * Callbacks for AddTicketByTemplateThread; its Context must be a Globals instance, because the
 * thread casts it to Globals.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

public interface IAddTicketByTemplateCaller {
    void addTicketByTemplateOK(String itemCode, String ticketId);

    void addTicketByTemplateNOK(String message);

    void addTicketByTemplateCanceled();

    Context getContext();
}
