/*
 * Sends a ticket approval request to the server on a background AsyncTask and reports the outcome
 * to an ISetApproveTicketCaller. doInBackground builds the request from the Globals login hash and
 * location and returns the outcome in an array. On the UI thread, onPostExecute replaces the
 * matching entry in Globals.loadedRecords, requests a cache save and calls the caller's OK, NOK or
 * canceled callback. The running-task field belongs to each instance, so separate instances can
 * run requests in parallel.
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

public class SetApproveTicketThread {

    private static final String TAG = "SetApproveTicketThread";

    private ISetApproveTicketCaller caller = null;

    private SetApproveTicket mSetApproveTicket = null;

    Globals appDelegate = null;

    public SetApproveTicketThread() {
    }

    /**
     * The caller is stored before the busy check, so a call made while a request runs starts
     * nothing, but the running request then reports to this newer caller. caller.getContext() must
     * return the Globals application object.
     */
    public void setApproveTicket(ISetApproveTicketCaller caller, String itemCode, String ticketId) {
        this.caller = caller;

        Log.i(TAG, "SetApproveTicket");

        if (mSetApproveTicket != null) {
            return;
        }
        appDelegate = (Globals)caller.getContext();
        mSetApproveTicket = new SetApproveTicket();
        mSetApproveTicket.execute(itemCode, ticketId);
    }

    private class SetApproveTicket extends AsyncTask<String, Void, Object[]> {
        @Override
        protected  Object[] doInBackground(String... params) {
            Log.i(TAG, "SetApproveTicket doInBackground");

            String itemCode = params[0];
            String ticketId = params[1];

            String message = "";
            JSONObject jApproveTicket = null;
            int result = 0;
            try {
                JSONHelper jsonHelper = new JSONHelper();
                JSONObject json = new JSONObject();
                JSONObject jsonSend = new JSONObject();
                // itemCode is not sent; it only travels through the result array so that
                // onPostExecute can find the local record to update.
                json.put("method", "Setapproveticket");
                json.put("hashLogin", Globals.globalHash);
                json.put("ticketId", ticketId);
                json.put("latitude", Globals.latitude);
                json.put("longitude", Globals.longitude);
                json.put("location", Globals.completeAddress);
                JSONObject jsonRes = jsonHelper.GetJSON(json);
                if (jsonRes != null) {
                    result = jsonRes.getInt("Result");
                    String tempMessage = jsonRes.getString("Message");
                    message = TextHelper.parseHtml(tempMessage);
                    Log.i(TAG, "Setapproveticket result:" + result + " message "+ message);

                    // Only a Result of 1 counts as success. A null response sets 0 with the
                    // localized server-error text. Only the first element of data is kept, and a
                    // missing or empty data array leaves it null.
                    if (result == 1) {
                        if (jsonRes.has("data")) {
                            JSONArray ja = jsonRes.getJSONArray("data");
                            if (ja.length() > 0) {
                                jApproveTicket = ja.getJSONObject(0);
                            }
                        }
                    }
                }
                else {
                    result = 0;
                    message = Globals.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
                }
            } catch (Exception e) {
                message = Globals.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
                e.printStackTrace();
            }

            // Index 0 holds the success flag, 1 the message, 2 the item code and 3 the returned
            // record or null; onPostExecute reads them by these positions.
            return new Object[]{Boolean.valueOf(result == 1), message, itemCode, jApproveTicket};
        }

        @Override
        protected void onPostExecute(final Object[] results) {
            mSetApproveTicket = null;
            Log.i(TAG, "Setapproveticket onPostExecute");

            Boolean success = Boolean.valueOf(false);
            success = ((Boolean)results[0]).booleanValue();
            String message = results[1].toString();
            String itemCode = results[2].toString();
            JSONObject jApproveTicket = null;
            if (results[3] != null) {
                jApproveTicket = (JSONObject)results[3];
            }

            // A success with no returned record still calls setApproveTicketOK but leaves the
            // local records unchanged.
            if (success) {
                if (jApproveTicket != null) {
                    // This is a linear search by itemCode. For example, if the record at index 2
                    // has itemCode "A7" and the request's itemCode is "A7", put(2, record)
                    // replaces it, a cache save is requested and the loop breaks, so only the
                    // first match is replaced. Entries that cannot be read or have no itemCode are
                    // skipped.
                    for (int i = 0; i < Globals.loadedRecords.length(); i++) {
                        JSONObject jRecord = null;
                        try {
                            jRecord = Globals.loadedRecords.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (jRecord != null) {
                                if (jRecord.has("itemCode")) {
                                    String tempItemCode = jRecord.getString("itemCode");
                                    if (tempItemCode.equals(itemCode)) {
                                        Globals.loadedRecords.put(i, jApproveTicket);
                                        // This save is skipped if another save is running or
                                        // Globals.lastLoadRecordStatus is positive.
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

                caller.setApproveTicketOK();
            }
            else {
                caller.setApproveTicketNOK(message);
            }
        }

        @Override
        protected void onCancelled() {
            mSetApproveTicket = null;
            Log.i(TAG, "Setapproveticket onCancelled");
            caller.setApproveTicketCanceled();
        }
    }
}
