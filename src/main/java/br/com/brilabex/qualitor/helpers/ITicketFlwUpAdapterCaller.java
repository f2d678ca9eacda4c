/*
 * Click callback for a ticket FlwUp entry by string id, plus a Context.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;

public interface ITicketFlwUpAdapterCaller {
    void onFlwUpClick(String id);

    Context getContext();
}
