/*
 * Sends a "setCancelTicket" request for a ticket id on a background thread and reports the outcome
 * to an ISetCancelTicketCaller. setCancelTicket starts the SetCancelTicket task only when none is
 * running. doInBackground sends the login hash and the current location and returns a four-slot
 * result. onPostExecute replaces the Globals.loadedRecords entry matching itemCode with the
 * returned record, saves the cache, and calls OK or NOK. Both onPostExecute and onCancelled clear
 * the task field, which is what permits the next request.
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

public class SetCancelTicketThread {

    private static final String TAG = "SetCancelTicketThread";
    /**
     * Set from the caller's context; doInBackground uses it for the server error text.
     */
    Globals appDelegate = null;
    private ISetCancelTicketCaller caller = null;
    /**
     * Guard for a request in flight; cleared only by the task's own completion or cancellation.
     */
    private SetCancelTicket mSetCancelTicket = null;

    public void setCancelTicket(ISetCancelTicketCaller caller, String itemCode, String ticketId) {
        // Replaced even if a request is already running, so the newest caller gets that request's
        // callbacks.
        this.caller = caller;
        Log.i(TAG, "SetCancelTicket");

        if (mSetCancelTicket != null) {
            return;
        }

        // The cast requires the caller's context to be the Globals instance.
        appDelegate = (Globals) caller.getContext();
        mSetCancelTicket = new SetCancelTicket();

        String[] params = {itemCode,ticketId};
        mSetCancelTicket.execute(params);

    }

    /**
     * Its result array holds [0] the success Boolean, [1] the message, [2] itemCode and [3] the
     * first "data" object or null.
     */
    private class SetCancelTicket extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {
            Log.i(TAG, "SetCancelTicket doInBackground");
            String itemCode = params[0];
            String ticketId = params[1];

            int result = 0;
            String message = "";
            JSONObject data = null;

            try {
                JSONHelper jsonHelper = new JSONHelper();
                JSONObject mJSON = new JSONObject();
                JSONObject jsonRes = new JSONObject();
                mJSON.put("method", "setCancelTicket");
                mJSON.put("hashLogin", Globals.globalHash);
                mJSON.put("ticketId", ticketId);

                // Location fields from Globals go out with the ticket id and the login hash.
                mJSON.put("latitude",Globals.latitude);
                mJSON.put("longitude",Globals.longitude);
                mJSON.put("location",Globals.completeAddress);

                jsonRes = jsonHelper.GetJSON(mJSON);

                if (jsonRes != null) {
                    // A missing "Result" throws before result is set, so it stays 0 and the catch
                    // gives NOK with the server error text.
                    result = jsonRes.getInt("Result");
                    message = TextHelper.parseHtml(jsonRes.getString("Message"));
                    Log.i(TAG, "SetCancelTicket result:" + result + " message " + message);

                    // Only Result 1 counts as success. The record kept is the first element of a
                    // non-empty "data" array. Without one, data is null, and OK is still reported,
                    // but loadedRecords is left alone.
                    if (result == 1) {
                        if (jsonRes.has("data")) {
                            if (jsonRes.getJSONArray("data").length() > 0) {
                                JSONArray loadData = jsonRes.getJSONArray("data");
                                data = loadData.getJSONObject(0);
                            }
                        }
                    }

                } else {
                    // A null reply gives NOK with this text, because result is still 0.
                    message = appDelegate.GetLanguageItem("ServerErrorLabel",
                            "Could not connect to the server");
                }

            } catch (Exception e) {
                e.printStackTrace();
                message = appDelegate.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
            }

            Object[] postExecuteParams = new Object[4];
            postExecuteParams[0] = result == 1;
            postExecuteParams[1] = message;
            postExecuteParams[2] = itemCode;
            postExecuteParams[3] = data;

            return postExecuteParams;
        }

        @Override
        protected void onPostExecute(Object[] params) {
            // Cleared first so that the next setCancelTicket call, even one made from a callback,
            // is not refused.
            mSetCancelTicket = null;

            Log.i(TAG, "SetCancelTicket onPostExecute");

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

                    // Replaces the first record whose "itemCode" equals itemCode. With codes "1",
                    // "2", "3" and itemCode "3", index 2 gets the returned object. Entries that
                    // cannot be read or lack the key are skipped, and breaking after the first
                    // match saves the cache once.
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

                // The server message is not passed to the OK callback.
                caller.setCancelTicketOK();
            } else {
                caller.setCancelTicketNOK(message);
            }

        }

        @Override
        protected void onCancelled() {
            // Without this, a cancelled request would leave the guard set and block every later
            // call.
            mSetCancelTicket = null;
            Log.i(TAG, "SetCancelTicket onCancelled");
            caller.setCancelTicketCanceled();
        }
    }

}
