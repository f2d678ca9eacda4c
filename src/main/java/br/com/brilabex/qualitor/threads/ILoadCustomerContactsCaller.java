/*
 * Reports a customer contacts load as a JSONArray, a failure message, or cancellation, and
 * supplies a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadCustomerContactsCaller {
    void loadCustomerContactsOK(JSONArray customerContacts);

    void loadCustomerContactsNOK(String message);

    void loadCustomerContactsCanceled();

    Context getContext();
}
