/*
 * Sends a "SetCompleteVerificationTicket" request for a ticket on a background thread and reports
 * to an ISetCompleteVerificationTicketCaller. setCompleteVerificationTicket starts one
 * SetCompleteVerificationTicket task and ignores further calls until it ends. doInBackground
 * reduces the reply to a success flag, a message and an optional record. onPostExecute writes the
 * record over the Globals.loadedRecords entry with the same itemCode, saves the cache, and calls
 * OK or NOK. The task field is shared between the starter and the task and is cleared on
 * completion or cancellation.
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

public class SetCompleteVerificationTicketThread {

    private static final String TAG = "SetCompleteVerificationTicketThread";
    /**
     * Obtained from the caller's context for each started request; needed in the background for
     * the server error text.
     */
    Globals appDelegate = null;
    private ISetCompleteVerificationTicketCaller caller = null;
    /**
     * Set while a request runs; a non-null value makes setCompleteVerificationTicket return
     * without sending.
     */
    private SetCompleteVerificationTicket mSetCompleteVerificationTicket = null;

    public void setCompleteVerificationTicket(ISetCompleteVerificationTicketCaller caller, String itemCode, String ticketId) {
        // Stored ahead of the guard, so a call during a running request redirects that request's
        // callbacks to this caller.
        this.caller = caller;
        Log.i(TAG, "SetCompleteVerificationTicket");

        if (mSetCompleteVerificationTicket != null) {
            return;
        }

        // The caller's context must be the Globals instance, or this cast throws.
        appDelegate = (Globals) caller.getContext();
        mSetCompleteVerificationTicket = new SetCompleteVerificationTicket();

        // ticketId goes to the server, while itemCode is only carried through to onPostExecute to
        // locate the cached record.
        String[] params = {itemCode,ticketId};
        mSetCompleteVerificationTicket.execute(params);

    }

    private class SetCompleteVerificationTicket extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {
            Log.i(TAG, "SetCompleteVerificationTicket doInBackground");
            String itemCode = params[0];
            String ticketId = params[1];

            int result = 0;
            String message = "";
            JSONObject data = null;

            try {
                JSONHelper jsonHelper = new JSONHelper();
                JSONObject mJSON = new JSONObject();
                JSONObject jsonRes = new JSONObject();
                // The request carries the method name, the login hash and the ticket id, with no
                // location.
                mJSON.put("method", "SetCompleteVerificationTicket");
                mJSON.put("hashLogin", Globals.globalHash);
                mJSON.put("ticketId", ticketId);

                jsonRes = jsonHelper.GetJSON(mJSON);

                if (jsonRes != null) {
                    // A reply without "Result" throws here, so result stays 0 and the catch
                    // reports NOK with the server error text.
                    result = jsonRes.getInt("Result");
                    message = TextHelper.parseHtml(jsonRes.getString("Message"));
                    Log.i(TAG, "SetCompleteVerificationTicket result:" + result + " message " + message);

                    // Result must be 1. Only the first element of a non-empty "data" array is
                    // kept. A missing or empty array still gives OK but leaves loadedRecords
                    // unchanged.
                    if (result == 1) {
                        if (jsonRes.has("data")) {
                            if (jsonRes.getJSONArray("data").length() > 0) {
                                JSONArray loadData = jsonRes.getJSONArray("data");
                                data = loadData.getJSONObject(0);
                            }
                        }
                    }

                } else {
                    // With no reply, result is still 0, so NOK receives this text.
                    message = appDelegate.GetLanguageItem("ServerErrorLabel",
                            "Could not connect to the server");
                }

            } catch (Exception e) {
                e.printStackTrace();
                message = appDelegate.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
            }

            // Slot order is what onPostExecute expects: Boolean success, message, itemCode, record
            // or null.
            Object[] postExecuteParams = new Object[4];
            postExecuteParams[0] = result == 1;
            postExecuteParams[1] = message;
            postExecuteParams[2] = itemCode;
            postExecuteParams[3] = data;

            return postExecuteParams;
        }

        @Override
        protected void onPostExecute(Object[] params) {
            // Releasing the guard before the callbacks lets a callback start the next request.
            mSetCompleteVerificationTicket = null;

            Log.i(TAG, "SetCompleteVerificationTicket onPostExecute");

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

                    // Looks for the first entry whose "itemCode" matches. With entries "V1", "V2"
                    // and itemCode "V1", index 0 is replaced. Unreadable entries and entries
                    // without the key are skipped. The break limits the work to one replacement
                    // and one cache save, and with no match nothing is saved.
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

                // Only the NOK path passes the message on.
                caller.setCompleteVerificationTicketOK();
            } else {
                caller.setCompleteVerificationTicketNOK(message);
            }

        }

        @Override
        protected void onCancelled() {
            // Cancelling also releases the guard, so a later call can run.
            mSetCompleteVerificationTicket = null;
            Log.i(TAG, "SetCompleteVerificationTicket onCancelled");
            caller.setCompleteVerificationTicketCanceled();
        }
    }

}
