/*
 * Reports a customers load as a JSONArray, a failure message, or cancellation, and supplies a
 * Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadCustomersCaller {
    void loadCustomersOK(JSONArray customers);

    void loadCustomersNOK(String message);

    void loadCustomersCanceled();

    Context getContext();
}
