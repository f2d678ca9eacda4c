/*
 * Callbacks letting an adapter report attachment clicks and obtain a Context.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;

public interface ITicketAttAdapterCaller {
    void onAttClick(String attId, String attName);

    Context getContext();
}
