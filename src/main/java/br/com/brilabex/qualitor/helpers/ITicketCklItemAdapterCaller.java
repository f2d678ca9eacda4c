/*
 * Click callback for a ticket Ckl item by string id, plus a Context.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;

public interface ITicketCklItemAdapterCaller {
    void onCklItemClick(String id);

    Context getContext();
}
