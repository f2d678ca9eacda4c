/*
 * Sends a ticket to verification on the server and, when the reply carries a record, replaces the
 * matching entry in the shared loaded records. setSendVerificationTicket starts the inner
 * AsyncTask with itemCode and ticketID; the request holds the login hash and ticketId, while
 * itemCode is carried only in the result array. onPostExecute runs on the main thread, updates
 * appDelegate.loadedRecords and the cache on success and then calls the OK, NOK or canceled method
 * of the ISetSendVerificationTicketCaller. mSetSendVerificationTicket is non-null while a request
 * is running and blocks a second one.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetSendVerificationTicketThread {

    private ISetSendVerificationTicketCaller caller = null;
    private SetSendVerificationTicket mSetSendVerificationTicket = null;

    Globals appDelegate = null;

    private static final String TAG = "SetSendVerificationTicketThread";

    public SetSendVerificationTicketThread() {
    }

    public void setSendVerificationTicket(ISetSendVerificationTicketCaller caller, String itemCode, String ticketID) {

        this.caller = caller;
        Log.i(TAG,"SetSendVerificationTicket");
        // A call during a running request starts nothing, yet the caller assigned above replaces
        // the previous one and receives that request's outcome.
        if (mSetSendVerificationTicket != null) {
            return;
        }
        appDelegate = (Globals) caller.getContext();
        mSetSendVerificationTicket = new SetSendVerificationTicket();
        mSetSendVerificationTicket.execute(itemCode,ticketID);

    }

    private class SetSendVerificationTicket extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {

            Log.i(TAG,"SetSendVerificationTicket doInBackground");
            JSONHelper jsonHelper = null;
            String itemCode = params[0];
            String ticketID = params[1];
            // Only the value 1 from Result means success; any other value, a missing reply or an
            // exception leaves it at 0 or makes the flag false.
            int result = 0;
            String message;

            // Filled only when Result is 1 and data is a non-empty array, and then with element 0;
            // otherwise null is passed on.
            JSONObject updatedRecord = null;

            try {

                jsonHelper = new JSONHelper();
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonReceive = new JSONObject();
                jsonSend.put("method", "SetSendVerificationTicket");
                jsonSend.put("hashLogin", appDelegate.globalHash);
                jsonSend.put("ticketId", ticketID);

                jsonReceive = jsonHelper.GetJSON(jsonSend);

                if (jsonReceive != null) {
                    result = jsonReceive.getInt("Result");
                    message = TextHelper.parseHtml(jsonReceive.getString("Message"));
                    Log.i(TAG,"SetSendVerificationTicket result:" + result + " message " + message);
                    if (result == 1 && jsonReceive.has("data")) {

                        // result ok && there is data
                        if (jsonReceive.getJSONArray("data").length() > 0) {
                            // take the first received record
                            updatedRecord = jsonReceive.getJSONArray("data").getJSONObject(0);
                        }

                    }
                } else {
                    // A null reply leaves result at 0, so the ServerErrorLabel text reaches
                    // setSendVerificationTicketNOK.
                    message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");
                }

            } catch (Exception e) {

                e.printStackTrace();
                message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");

            }

            // The updated record is NULL when none was received
            return new Object[]{(result == 1), message,itemCode,updatedRecord};

        }

        /**
         * Unpacks the array built by doInBackground: 0 success flag, 1 message, 2 itemCode, 3
         * updated record or null.
         */
        @Override
        protected void onPostExecute(final Object[] results) {

            // Cleared before anything else so the callbacks may start another verification request
            // on this object.
            mSetSendVerificationTicket = null;
            Log.i(TAG,"SetSendVerificationTicket onPostExecute");
            Boolean success = false;
            success = (Boolean) results[0];
            String message = results[1].toString();
            String itemCode = results[2].toString();
            JSONObject currentRecord = null;
            if (results[3] != null) {
                currentRecord = (JSONObject) results[3];
            }

            if (success) {

                // Success with no record still calls setSendVerificationTicketOK, leaving
                // loadedRecords and the cache as they were.
                if (currentRecord != null) {
                    // As we got the currentRecord, we update its data on the loadedRecords
                    JSONObject loadedRecordChild = null;
                    // Walks loadedRecords in order: if itemCode is B and the records hold A, B, C,
                    // index 1 is overwritten, the cache is saved and the loop ends; if none
                    // matches, nothing changes and no save happens.
                    for (int i=0;i<appDelegate.loadedRecords.length();i++) {
                        try {
                            // A non-object element becomes null and is skipped by the match check,
                            // so one bad entry does not stop the scan.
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
                                // Stops at the first match, so any later record with the same
                                // itemCode keeps its old data.
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }

                caller.setSendVerificationTicketOK();
            } else {
                caller.setSendVerificationTicketNOK(message);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled request reports through setSendVerificationTicketCanceled and leaves
            // loadedRecords unchanged.
            mSetSendVerificationTicket = null;
            Log.i(TAG,"SetSendVerificationTicket onCancelled");
            caller.setSendVerificationTicketCanceled();
        }
    }
}
