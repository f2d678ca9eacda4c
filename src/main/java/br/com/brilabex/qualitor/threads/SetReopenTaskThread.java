/*
 * Asks the server to reopen a task and, on success, swaps the server's fresh copy of the record
 * into the shared list of loaded records. setReopenTask starts the inner AsyncTask with itemCode
 * and taskID; only taskId is sent with the login hash, while itemCode travels through the result
 * array to find which local record to replace. onPostExecute, on the main thread, scans
 * appDelegate.loadedRecords, replaces the first record whose itemCode matches, saves the cache and
 * then reports to the ISetReopenTaskCaller. mSetReopenTask lets one request run at a time.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetReopenTaskThread {

    private ISetReopenTaskCaller caller = null;
    private SetReopenTask mSetReopenTask = null;

    Globals appDelegate = null;

    private static final String TAG = "SetReopenTaskThread";

    public SetReopenTaskThread() {
    }

    public void setReopenTask(ISetReopenTaskCaller caller, String itemCode, String taskID) {

        this.caller = caller;
        Log.i(TAG,"SetReopenTask");
        // Returns without a request while one is running; the caller stored above then receives
        // the running request's result.
        if (mSetReopenTask != null) {
            return;
        }
        appDelegate = (Globals) caller.getContext();
        mSetReopenTask = new SetReopenTask();
        mSetReopenTask.execute(itemCode,taskID);

    }

    private class SetReopenTask extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {

            Log.i(TAG,"SetReopenTask doInBackground");
            JSONHelper jsonHelper = null;
            String itemCode = params[0];
            String taskID = params[1];
            int result = 0;
            String message;

            // Stays null unless Result is 1 and data holds at least one object; only element 0 is
            // kept.
            JSONObject newTask = null;

            try {

                jsonHelper = new JSONHelper();
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonReceive = new JSONObject();
                jsonSend.put("method", "SetReopenTask");
                jsonSend.put("hashLogin", appDelegate.globalHash);
                jsonSend.put("taskId", taskID);

                jsonReceive = jsonHelper.GetJSON(jsonSend);

                if (jsonReceive != null) {
                    result = jsonReceive.getInt("Result");
                    message = TextHelper.parseHtml(jsonReceive.getString("Message"));
                    Log.i(TAG,"SetReopenTask result:" + result + " message " + message);
                    if (result == 1 && jsonReceive.has("data")) {

                        // result ok && there is data
                        if (jsonReceive.getJSONArray("data").length() > 0) {
                            // take the first received record
                            newTask = jsonReceive.getJSONArray("data").getJSONObject(0);
                        }

                    }
                } else {
                    message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");
                }

            } catch (Exception e) {

                e.printStackTrace();
                message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");

            }

            // The updated record is NULL when none was received
            return new Object[]{(result == 1), message,itemCode,newTask};

        }

        /**
         * Reads the array from doInBackground by position: 0 success flag, 1 message, 2 itemCode,
         * 3 record or null.
         */
        @Override
        protected void onPostExecute(final Object[] results) {

            // Cleared first so a new reopen can be started from inside the callbacks.
            mSetReopenTask = null;
            Log.i(TAG,"SetReopenTask onPostExecute");
            Boolean success = false;
            success = (Boolean) results[0];
            String message = results[1].toString();
            String itemCode = results[2].toString();
            JSONObject newTicket = null;
            if (results[3] != null) {
                newTicket = (JSONObject) results[3];
            }

            if (success) {

                // A success without data leaves loadedRecords untouched but still reports OK.
                if (newTicket != null) {
                    // As we got the newTicket, we update its data on the loadedRecords
                    JSONObject currentTicket = null;
                    // Linear scan by itemCode: with records coded A, B and C and itemCode B, index
                    // 1 is replaced in place, the cache is saved and the loop stops; with no match
                    // nothing is replaced and nothing is saved.
                    for (int i=0;i<appDelegate.loadedRecords.length();i++) {
                        try {
                            // An element that is not a JSON object yields null and is passed over
                            // by the check below instead of ending the loop.
                            currentTicket = appDelegate.loadedRecords.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            currentTicket = null;
                        }
                        // Check whether this JSONObject is the ticket whose data should be replaced
                        try {
                            if (currentTicket != null && currentTicket.has("itemCode") && (currentTicket.getString("itemCode").equals(itemCode))) {
                                // We need to replace the old JSON with this one
                                appDelegate.loadedRecords.put(i, newTicket);
                                //update cache
                                SaveLoadedRecordsCacheThread.saveLoadedRecords(caller.getContext());
                                // Only the first matching record is replaced; later records with
                                // the same itemCode keep their old data.
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }

                // Return to the caller activity
                caller.setReopenTaskOK();
            } else {
                caller.setReopenTaskNOK(message);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation skips the loaded-records update and reports only through
            // setReopenTaskCanceled.
            mSetReopenTask = null;
            Log.i(TAG,"SetReopenTask onCancelled");
            caller.setReopenTaskCanceled();
        }
    }
}
