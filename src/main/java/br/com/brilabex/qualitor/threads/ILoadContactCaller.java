/*
 * Reports a contact load as a JSONArray, a failure message, or cancellation, and supplies a
 * Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadContactCaller {
    void loadContactOK(JSONArray contacts);

    void loadContactNOK(String message);

    void loadContactCanceled();

    Context getContext();
}
