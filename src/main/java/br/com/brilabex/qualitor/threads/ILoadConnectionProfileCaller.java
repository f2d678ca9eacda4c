/*
 * Reports a connection profile load as a JSONArray of profiles, a failure message, or
 * cancellation, and supplies a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadConnectionProfileCaller {
    void loadConnectionProfileOK(JSONArray connectionProfiles);

    void loadConnectionProfileNOK(String message);

    void loadConnectionProfileCanceled();

    Context getContext();
}
