/*
 * Marks a record as read on the server without blocking the main thread and reports the result to
 * an ISetReadRecordCaller. setReadRecord stores the caller, takes Globals from its context and
 * starts the inner AsyncTask with the ticket and task IDs, which go out as ticketId and taskId
 * beside the login hash. The background step reduces the reply to a success flag and a message.
 * onPostExecute then calls setReadRecordOK, which gets no message, or setReadRecordNOK with it.
 * mSetReadRecord allows one request at a time.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetReadRecordThread {

    private ISetReadRecordCaller caller = null;
    private SetReadRecord mSetReadRecord = null;
    Globals appDelegate = null;
    private static final String TAG = "SetReadRecordThread";

    public SetReadRecordThread() {
    }

    public void setReadRecord(ISetReadRecordCaller caller, String ticketID, String taskID) throws JSONException {

        this.caller = caller;
        Log.i(TAG,"setReadRecord");
        // Ignored while a request is running; the caller stored just above still replaces the one
        // that will get the running request's result.
        if (mSetReadRecord != null) {
            return;
        }
        appDelegate = (Globals) caller.getContext();
        mSetReadRecord = new SetReadRecord();
        mSetReadRecord.execute(ticketID,taskID);

    }

    private class SetReadRecord extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {

            Log.i(TAG,"SetReadRecord doInBackground");
            JSONHelper jsonHelper = null;
            String ticketID = params[0];
            String taskID = params[1];
            // Only a Result of exactly 1 becomes success; every other value, a null reply or an
            // exception leaves the flag false.
            int result = 0;
            String message;

            try {

                jsonHelper = new JSONHelper();
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonReceive = new JSONObject();
                jsonSend.put("method", "SetReadRecord");
                jsonSend.put("hashLogin", appDelegate.globalHash);
                jsonSend.put("ticketId", ticketID);
                jsonSend.put("taskId", taskID);

                jsonReceive = jsonHelper.GetJSON(jsonSend);

                // Without a reply, result stays 0 and the ServerErrorLabel text from
                // GetLanguageItem becomes the message shown by the NOK callback.
                if (jsonReceive != null) {
                    result = jsonReceive.getInt("Result");
                    message = TextHelper.parseHtml(jsonReceive.getString("Message"));
                    Log.i(TAG,"SetReadRecord result:" + result + " message " + message);
                } else {
                    message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");
                }

            } catch (Exception e) {

                e.printStackTrace();
                message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");

            }

            // Success flag and the message to show
            return new Object[]{(result == 1), message};

        }

        @Override
        protected void onPostExecute(final Object[] results) {

            // Cleared first, so setReadRecord can be called again from inside either callback and
            // will start a new request.
            mSetReadRecord = null;
            Log.i(TAG,"SetReadRecord onPostExecute");
            Boolean success = false;
            success = (Boolean) results[0];
            String message = results[1].toString();

            if (success) {
                caller.setReadRecordOK();
            } else {
                caller.setReadRecordNOK(message);
            }
        }

        @Override
        protected void onCancelled() {
            mSetReadRecord = null;
            Log.i(TAG,"SetReadRecord onCancelled");
            caller.setReadRecordCanceled();
        }
    }
}
