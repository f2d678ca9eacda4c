/*
 * Reports a checklists load as a JSONArray, a failure message, or cancellation, and supplies a
 * Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

import org.json.JSONArray;

public interface ILoadCheckListsCaller {
    void loadCheckListsOK(JSONArray checkLists);

    void loadCheckListsNOK(String message);

    void loadCheckListsCanceled();

    Context getContext();
}
