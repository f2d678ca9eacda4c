/*
 * Sends a password change to the server off the main thread and reports the outcome to an
 * ISetNewPasswordCaller. setNewPassword stores the caller, takes Globals from the caller's context
 * and starts the inner AsyncTask with the current and new password. doInBackground adds the stored
 * login hash, posts the request through JSONHelper and reduces the reply to a success flag and a
 * message. onPostExecute, on the main thread, routes that pair to the OK or NOK callback. The
 * mSetNewPassword field is shared between the two steps and lets one request run at a time.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNewPasswordThread {

    private ISetNewPasswordCaller caller = null;
    /**
     * Non-null from the start of a request until onPostExecute or onCancelled clears it;
     * setNewPassword checks it to refuse overlapping requests.
     */
    private SetNewPassword mSetNewPassword = null;
    Globals appDelegate = null;
    private static final String TAG = "SetNewPasswordThread";

    public SetNewPasswordThread() {
    }

    public void setNewPassword(ISetNewPasswordCaller caller, String currentPwd, String newPwd) throws JSONException {

        this.caller = caller;
        Log.i(TAG,"setNewPassword");
        // A second call while a request runs sends nothing, but the caller stored just above still
        // replaces the one that receives the running request's result.
        if (mSetNewPassword != null) {
            return;
        }
        appDelegate = (Globals) caller.getContext();
        mSetNewPassword = new SetNewPassword();
        mSetNewPassword.execute(currentPwd, newPwd);

    }

    private class SetNewPassword extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {

            Log.i(TAG,"SetNewPassword doInBackground");
            JSONHelper jsonHelper = null;
            String currentPassword = params[0];
            String newPassword = params[1];
            // Stays 0 unless the server sends Result, and only 1 counts as success, so a reply of
            // 0 or 2, a null reply or an exception all end in setNewPasswordNOK.
            int result = 0;
            String message;

            try {

                jsonHelper = new JSONHelper();
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonReceive = new JSONObject();
                jsonSend.put("method", "SetNewPassword");
                jsonSend.put("hashLogin", appDelegate.globalHash);
                jsonSend.put("currentPassword", currentPassword);
                jsonSend.put("newPassword", newPassword);

                jsonReceive = jsonHelper.GetJSON(jsonSend);

                if (jsonReceive != null) {
                    result = jsonReceive.getInt("Result");
                    message = TextHelper.parseHtml(jsonReceive.getString("Message"));
                    Log.i(TAG,"SetNewPassword result:" + result + " message " + message);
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

            // Cleared before the callbacks run, so a caller may start another request on this
            // object from inside setNewPasswordOK or setNewPasswordNOK.
            mSetNewPassword = null;
            Log.i(TAG,"SetNewPassword onPostExecute");
            Boolean success = false;
            success = (Boolean) results[0];
            String message = results[1].toString();

            if (success) {
                caller.setNewPasswordOK(message);
            } else {
                caller.setNewPasswordNOK(message);
            }
        }

        @Override
        protected void onCancelled() {
            mSetNewPassword = null;
            Log.i(TAG,"SetNewPassword onCancelled");
            caller.setNewPasswordCanceled();
        }
    }
}
