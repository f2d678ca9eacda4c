/*
 * Downloads the label translations for a language and installs them as the app-wide dictionary.
 * getTranslate starts one GetTranslate task at a time, and doInBackground sends the GetTranslate
 * request and returns the raw data array. onPostExecute, on the UI thread, turns that array into a
 * lblId-to-str map and assigns it to Globals.languageDic. It then saves the map through
 * appDelegate and calls getTranslateOK, or calls getTranslateNOK on failure.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.R;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTranslateThread {
    private static final String TAG = "GetTranslateThread";

    private IGetTranslateCaller caller = null;
    private GetTranslate mGetTranslate = null;
    Globals appDelegate = null;

    public GetTranslateThread() {

    }

    private class GetTranslate extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {
            Log.i(TAG, "GetTranslate doInBackground");

            int result = 0;
            String message = "";
            String languageId = params[0];
            JSONArray data = null;

            try {
                JSONObject json = new JSONObject();
                json.put("method", "GetTranslate");
                json.put("hashLogin", Globals.globalHash);
                json.put("languageId", languageId);

                JSONHelper jh = new JSONHelper();
                JSONObject j = jh.GetJSON(json);
                if (j != null){
                    result = j.getInt("Result");
                    message = TextHelper.parseHtml(j.getString("Message"));
                    if (result == 1) {
                        // The message is blanked on success. A missing data key throws and falls
                        // to the catch, so a result of 1 always comes with a non-null array, while
                        // data stays null on every failure path.
                        message = "";
                        data = j.getJSONArray("data");
                    }
                }else{
                    result = 0;
                    // The error text comes from the app's string resources, not from the
                    // downloaded dictionary.
                    message = caller.getContext().getString(R.string.login_alert_error_default_message);
                }
            }catch (Exception e) {
                e.printStackTrace();
                message = caller.getContext().getString(R.string.login_alert_error_default_message);
                result = 0;
            }

            // Unlike the other tasks, slot 0 holds the Integer Result itself, which onPostExecute
            // unboxes.
            return new Object[]{result, message, data};
        }

        @Override
        protected void onPostExecute(Object[] response) {
            Log.i(TAG, "GetTranslate onPostExecute");
            mGetTranslate = null;

            int result = (Integer) response[0];
            String message = response[1].toString();
            JSONArray data = (JSONArray) response[2];

            if (result == 1){
                try {
                    // An empty array keeps the current dictionary and still reports success.
                    if (data.length() > 0){
                        HashMap<String,String> languageDic = new HashMap<String,String>();
                        for (int i = 0; i < data.length(); i++){
                            JSONObject item = data.getJSONObject(i);
                            String lblId = item.getString("lblId");
                            String str = item.getString("str");
                            // A repeated lblId keeps the later string.
                            languageDic.put(lblId, str);
                        }
                        // The global dictionary is swapped only after every entry has parsed, so a
                        // bad entry leaves the old one in place and reports NOK.
                        Globals.languageDic = languageDic;
                        // Grava a tradução;
                        appDelegate.saveLanguageDic();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    caller.getTranslateNOK(caller.getContext().getString(R.string.login_alert_error_default_message));
                    // Returning here keeps getTranslateOK from also firing.
                    return;
                }
                caller.getTranslateOK();
            }else{
                caller.getTranslateNOK(message);
            }
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "GetTranslate onCancelled");
            mGetTranslate = null;
            caller.getTranslateCanceled();
        }
    }

    public void getTranslate(IGetTranslateCaller mCaller, String languageId) {
        caller = mCaller;
        Log.i(TAG, "GetTranslate");
        // The caller is assigned before this check, so a duplicate request is dropped while its
        // caller still receives the running task's result.
        if (mGetTranslate != null) {
            return;
        }
        // The cast requires the context to be Globals, whose saveLanguageDic is called by
        // onPostExecute.
        appDelegate = (Globals) caller.getContext();
        mGetTranslate = new GetTranslate();
        mGetTranslate.execute(languageId);
    }
}
