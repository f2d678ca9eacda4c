/*
 * Sends a "SetBackAttentionTicket" request for a ticket on a background thread and reports back to
 * an ISetBackAttentionTicketCaller. setBackAttentionTicket starts the SetBackAttentionTicket task
 * only if none is running. doInBackground turns the reply into a success flag, a message and an
 * optional record. onPostExecute puts that record into Globals.loadedRecords in place of the entry
 * with the same itemCode, saves the cache, and then calls OK or NOK. The task field is cleared
 * when the task finishes or is cancelled, which lets the next request start.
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

public class SetBackAttentionTicketThread {

    private static final String TAG = "SetBackAttentionTicketThread";
    /**
     * Taken from the caller's context and used in the background only to look up the server error
     * text.
     */
    Globals appDelegate = null;
    private ISetBackAttentionTicketCaller caller = null;
    /**
     * Holds the running task; while it is non-null, new calls do not send anything.
     */
    private SetBackAttentionTicket mSetBackAttentionTicket = null;

    public void setBackAttentionTicket(ISetBackAttentionTicketCaller caller, String itemCode, String ticketId) {
        // Assigned before the guard check, so a caller passed during a running request receives
        // that request's result.
        this.caller = caller;
        Log.i(TAG, "SetBackAttentionTicket");

        if (mSetBackAttentionTicket != null) {
            return;
        }

        // Requires the caller's context to be the Globals instance, or the cast throws.
        appDelegate = (Globals) caller.getContext();
        mSetBackAttentionTicket = new SetBackAttentionTicket();

        String[] params = {itemCode,ticketId};
        mSetBackAttentionTicket.execute(params);

    }

    /**
     * Returns [success Boolean, message, itemCode, first "data" object or null] for onPostExecute
     * to unpack.
     */
    private class SetBackAttentionTicket extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {
            Log.i(TAG, "SetBackAttentionTicket doInBackground");
            String itemCode = params[0];
            String ticketId = params[1];

            int result = 0;
            String message = "";
            JSONObject data = null;

            try {
                JSONHelper jsonHelper = new JSONHelper();
                JSONObject mJSON = new JSONObject();
                JSONObject jsonRes = new JSONObject();
                // Sends only the method, the login hash and the ticket id; no location fields.
                mJSON.put("method", "SetBackAttentionTicket");
                mJSON.put("hashLogin", Globals.globalHash);
                mJSON.put("ticketId", ticketId);

                jsonRes = jsonHelper.GetJSON(mJSON);

                if (jsonRes != null) {
                    // A missing "Result" or "Message" throws here and ends in the catch, giving
                    // NOK with the server error text.
                    result = jsonRes.getInt("Result");
                    message = TextHelper.parseHtml(jsonRes.getString("Message"));
                    Log.i(TAG, "SetBackAttentionTicket result:" + result + " message " + message);

                    // Result must be exactly 1. The record is kept only when "data" is a non-empty
                    // array, and then only its first element. Otherwise data stays null and the
                    // caller still gets OK.
                    if (result == 1) {
                        if (jsonRes.has("data")) {
                            if (jsonRes.getJSONArray("data").length() > 0) {
                                JSONArray loadData = jsonRes.getJSONArray("data");
                                data = loadData.getJSONObject(0);
                            }
                        }
                    }

                } else {
                    // A null reply from GetJSON leaves result at 0, so the caller gets NOK with
                    // this text.
                    message = appDelegate.GetLanguageItem("ServerErrorLabel",
                            "Could not connect to the server");
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Resets result so that a failure after Result was read as 1 still reports NOK.
                result = 0;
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
            // Cleared on the UI thread before the callbacks, so a callback can start a new
            // request.
            mSetBackAttentionTicket = null;

            Log.i(TAG, "SetBackAttentionTicket onPostExecute");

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

                    // Finds the first record whose "itemCode" matches. For example, if
                    // loadedRecords holds codes "X", "Y" and itemCode is "X", index 0 is
                    // overwritten. Entries that fail to read or lack the key are skipped, and the
                    // break keeps it to one replacement and one cache save.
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

                // Unlike NOK, the OK callback receives no message.
                caller.setBackAttentionTicketOK();
            } else {
                caller.setBackAttentionTicketNOK(message);
            }

        }

        @Override
        protected void onCancelled() {
            // Clearing the guard here keeps a cancelled request from blocking later calls.
            mSetBackAttentionTicket = null;
            Log.i(TAG, "SetBackAttentionTicket onCancelled");
            caller.setBackAttentionTicketCanceled();
        }
    }

}
