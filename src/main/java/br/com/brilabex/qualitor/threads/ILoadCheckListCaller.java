/*
 * Reports a single checklist load as a JSONArray, a failure message, or cancellation, and supplies
 * a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadCheckListCaller {
    void loadCheckListOK(JSONArray checkList);

    void loadCheckListNOK(String message);

    void loadCheckListCanceled();

    Context getContext();
}
