/*
 * Suspends a ticket on the server with a chosen suspension reason and, on success, puts the record
 * the server returns in place of the matching loaded record. setSuspendTicket starts the inner
 * AsyncTask with itemCode, ticketID and suspReasonID; the request sends the login hash, ticketId
 * and suspReasonId, and itemCode is kept only to find the local record. onPostExecute, on the main
 * thread, updates appDelegate.loadedRecords, saves the cache and reports to the
 * ISetSuspendTicketCaller. mSetSuspendTicket allows a single request at a time.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetSuspendTicketThread {

    private ISetSuspendTicketCaller caller = null;
    private SetSuspendTicket mSetSuspendTicket = null;

    Globals appDelegate = null;

    private static final String TAG = "SetSuspendTicketThread";

    public SetSuspendTicketThread() {
    }

    public void setSuspendTicket(ISetSuspendTicketCaller caller, String itemCode, String ticketID,String suspReasonID) {

        this.caller = caller;
        Log.i(TAG,"SetSuspendTicket");
        // Returns without sending while a suspension is in flight; the caller set above then gets
        // that request's outcome.
        if (mSetSuspendTicket != null) {
            return;
        }
        appDelegate = (Globals) caller.getContext();
        mSetSuspendTicket = new SetSuspendTicket();
        mSetSuspendTicket.execute(itemCode,ticketID,suspReasonID);

    }

    private class SetSuspendTicket extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {

            Log.i(TAG,"SetSuspendTicket doInBackground");
            JSONHelper jsonHelper = null;
            String itemCode = params[0];
            String ticketID = params[1];
            // Third parameter, present because setSuspendTicket passes three values to execute, in
            // this order.
            String suspReasonID = params[2];
            int result = 0;
            String message;

            // Remains null unless Result is 1 and data holds at least one element, and then holds
            // element 0.
            JSONObject newRecord = null;

            try {

                jsonHelper = new JSONHelper();
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonReceive = new JSONObject();
                jsonSend.put("method", "SetSuspendTicket");
                jsonSend.put("hashLogin", appDelegate.globalHash);
                jsonSend.put("ticketId", ticketID);
                jsonSend.put("suspReasonId", suspReasonID);

                jsonReceive = jsonHelper.GetJSON(jsonSend);

                if (jsonReceive != null) {
                    result = jsonReceive.getInt("Result");
                    message = TextHelper.parseHtml(jsonReceive.getString("Message"));
                    Log.i(TAG,"SetSuspendTicket result:" + result + " message " + message);
                    if (result == 1 && jsonReceive.has("data")) {

                        // result ok && there is data
                        if (jsonReceive.getJSONArray("data").length() > 0) {
                            // take the first received record
                            newRecord = jsonReceive.getJSONArray("data").getJSONObject(0);
                        }

                    }
                } else {
                    // A null reply leaves result at 0, so the ServerErrorLabel text is passed to
                    // setSuspendTicketNOK.
                    message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");
                }

            } catch (Exception e) {

                e.printStackTrace();
                message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");

            }

            // The updated record is NULL when none was received
            return new Object[]{(result == 1), message,itemCode,newRecord};

        }

        /**
         * Takes apart the array from doInBackground: 0 success flag, 1 message, 2 itemCode, 3 new
         * record or null.
         */
        @Override
        protected void onPostExecute(final Object[] results) {

            // Cleared before the callbacks, so one of them may start another suspension on this
            // object.
            mSetSuspendTicket = null;
            Log.i(TAG,"SetSuspendTicket onPostExecute");
            Boolean success = false;
            success = (Boolean) results[0];
            String message = results[1].toString();
            String itemCode = results[2].toString();
            JSONObject currentRecord = null;
            if (results[3] != null) {
                currentRecord = (JSONObject) results[3];
            }

            if (success) {

                // Without a returned record the list and cache are left alone, but
                // setSuspendTicketOK is still called.
                if (currentRecord != null) {
                    // As we got the currentRecord, we update its data on the loadedRecords
                    JSONObject loadedRecordChild = null;
                    // Finds the record by itemCode: with records A, B, C and itemCode C, index 2
                    // is replaced, the cache is saved and the loop ends; when nothing matches, no
                    // record changes and no save happens.
                    for (int i=0;i<appDelegate.loadedRecords.length();i++) {
                        try {
                            // A non-object entry gives null, which the check below skips, so the
                            // scan goes on.
                            loadedRecordChild = appDelegate.loadedRecords.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadedRecordChild = null;
                        }
                        // Check whether this JSONObject is the ticket whose data should be replaced
                        try {
                            if (loadedRecordChild != null && loadedRecordChild.has("itemCode") && (loadedRecordChild.getString("itemCode").equals(itemCode))) {
                                // We need to replace the old JSON with this one
                                appDelegate.loadedRecords.put(i, currentRecord);
                                //update cache
                                SaveLoadedRecordsCacheThread.saveLoadedRecords(caller.getContext());
                                // Later records with the same itemCode are left unchanged, since
                                // only the first match is replaced.
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }

                caller.setSuspendTicketOK();
            } else {
                caller.setSuspendTicketNOK(message);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation leaves loadedRecords unchanged and reports only through
            // setSuspendTicketCanceled.
            mSetSuspendTicket = null;
            Log.i(TAG,"SetSuspendTicket onCancelled");
            caller.setSuspendTicketCanceled();
        }
    }
}
