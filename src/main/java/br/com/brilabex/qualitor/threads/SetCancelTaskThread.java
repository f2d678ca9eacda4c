/*
 * Sends a "SetCancelTask" request for a task id on a background thread and delivers the outcome to
 * an ISetCancelTaskCaller. setCancelTask runs at most one SetCancelTask at a time per instance.
 * doInBackground returns a four-slot result from the server reply. onPostExecute uses the returned
 * record to replace the Globals.loadedRecords entry with the given itemCode, saves the cache, and
 * calls OK or NOK. The task field acts as the busy flag and is cleared on completion and on
 * cancellation.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetCancelTaskThread {

    private static final String TAG = "SetCancelTaskThread";
    /**
     * Filled from the caller's context per request; used in the background to fetch the server
     * error text.
     */
    Globals appDelegate = null;
    private ISetCancelTaskCaller caller = null;
    /**
     * Non-null while a request is running, which makes new calls return without sending.
     */
    private SetCancelTask mSetCancelTask = null;

    public void setCancelTask(ISetCancelTaskCaller caller, String itemCode, String taskId) {
        // Updated even when the guard returns, so the running request reports to the latest
        // caller.
        this.caller = caller;
        Log.i(TAG, "SetCancelTask");

        if (mSetCancelTask != null) {
            return;
        }

        // The caller's context must be the Globals instance, or this cast throws.
        appDelegate = (Globals) caller.getContext();
        mSetCancelTask = new SetCancelTask();

        // The itemCode is not sent to the server; it only travels through to onPostExecute to find
        // the record to replace.
        String[] params = {itemCode,taskId};
        mSetCancelTask.execute(params);

    }

    private class SetCancelTask extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {
            Log.i(TAG, "SetCancelTask doInBackground");
            String itemCode = params[0];
            String taskId = params[1];

            int result = 0;
            String message = "";
            JSONObject data = null;

            try {
                JSONHelper jsonHelper = new JSONHelper();
                JSONObject mJSON = new JSONObject();
                JSONObject jsonRes = new JSONObject();
                mJSON.put("method", "SetCancelTask");
                mJSON.put("hashLogin", Globals.globalHash);
                // Sent under the key "taskId" rather than "ticketId", with the login hash and no
                // location.
                mJSON.put("taskId", taskId);

                jsonRes = jsonHelper.GetJSON(mJSON);

                if (jsonRes != null) {
                    // If "Result" is absent, this throws before result changes, so it stays 0 and
                    // the catch reports NOK with the server error text.
                    result = jsonRes.getInt("Result");
                    message = TextHelper.parseHtml(jsonRes.getString("Message"));
                    Log.i(TAG, "SetCancelTask result:" + result + " message " + message);

                    // Success means Result equals 1. The first element of a non-empty "data" array
                    // is kept. If "data" is absent or empty, data stays null, and the caller gets
                    // OK without a cache change.
                    if (result == 1) {
                        if (jsonRes.has("data")) {
                            if (jsonRes.getJSONArray("data").length() > 0) {
                                JSONArray loadData = jsonRes.getJSONArray("data");
                                data = loadData.getJSONObject(0);
                            }
                        }
                    }

                } else {
                    // A null reply keeps result at 0, so this message reaches setCancelTaskNOK.
                    message = appDelegate.GetLanguageItem("ServerErrorLabel",
                            "Could not connect to the server");
                }

            } catch (Exception e) {
                e.printStackTrace();
                message = appDelegate.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
            }

            Object[] postExecuteParams = new Object[4];
            // Boxed as a Boolean so onPostExecute can cast it back.
            postExecuteParams[0] = result == 1;
            postExecuteParams[1] = message;
            postExecuteParams[2] = itemCode;
            postExecuteParams[3] = data;

            return postExecuteParams;
        }

        @Override
        protected void onPostExecute(Object[] params) {
            // Releases the guard on the UI thread before any callback runs.
            mSetCancelTask = null;

            Log.i(TAG, "SetCancelTask onPostExecute");

            boolean success = false;
            String message = "";
            String itemCode = "";
            JSONObject data = null;

            success = (Boolean)params[0];
            message = params[1].toString();
            itemCode = params[2].toString();

            if (params[3] != null)
                data = (JSONObject)params[3];

            if (success) {
                if (data != null) {
                    JSONObject loadJSONRecord = null;

                    // Scans for the first entry whose "itemCode" equals itemCode. With entries
                    // "T1", "T2" and itemCode "T2", index 1 becomes the returned object.
                    // Unreadable entries and entries without the key are skipped, and with no
                    // match nothing changes.
                    for (int i = 0; i < Globals.loadedRecords.length(); i++) {
                        loadJSONRecord = null;
                        try {
                            loadJSONRecord = Globals.loadedRecords.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (loadJSONRecord != null) {
                                if (loadJSONRecord.has("itemCode")) {
                                    if (loadJSONRecord.getString("itemCode").equals(itemCode)) {
                                        Globals.loadedRecords.put(i, data);
                                        // The cache is written only when a record was actually
                                        // replaced.
                                        SaveLoadedRecordsCacheThread.saveLoadedRecords(caller.getContext());
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                caller.setCancelTaskOK();
            } else {
                caller.setCancelTaskNOK(message);
            }

        }

        @Override
        protected void onCancelled() {
            // The guard is also released on cancellation, so later calls can run.
            mSetCancelTask = null;
            Log.i(TAG, "SetCancelTask onCancelled");
            caller.setCancelTaskCanceled();
        }
    }

}
