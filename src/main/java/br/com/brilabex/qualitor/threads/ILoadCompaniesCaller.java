/*
 * Reports a companies load as a JSONArray, a failure message, or cancellation, and supplies a
 * Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadCompaniesCaller {
    void loadCompaniesOK(JSONArray companies);

    void loadCompaniesNOK(String message);

    void loadCompaniesCanceled();

    Context getContext();
}
