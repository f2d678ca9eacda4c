/*
 * Downloads one ticket attachment from the server and stores it in the app cache directory,
 * reporting through an IGetAttachmentCaller. getAttachment starts a GetAttachment task unless one
 * is already running. doInBackground sends a GetAttachment JSON request and packs the outcome into
 * an Object array. onPostExecute, on the UI thread, decodes the Base64 payload into a file named
 * by FileHelper.ticketAttFileName and then calls getAttachmentOK or getAttachmentNOK. The caller
 * and appDelegate fields are shared between the public method and the task's callbacks.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Base64Modified;
import br.com.brilabex.qualitor.helpers.FileHelper;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAttachmentThread {
    private static final String TAG = "GetAttachmentThread";

    private IGetAttachmentCaller caller = null;
    private GetAttachment mGetAttachment = null;
    Globals appDelegate = null;

    public GetAttachmentThread() { }

    private class GetAttachment extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {
            Log.i(TAG, "GetAttachment doInBackground");

            // The defaults describe a failed request, so the array returned below is well formed
            // whichever branch runs.
            int result = 0;
            String message = "";
            String fileStr64 = "";
            String attName = "";

            String ticketId = params[0];
            String attId = params[1];

            JSONHelper jh = new JSONHelper();
            JSONObject json = new JSONObject();

            try {
                json.put("method", "GetAttachment");
                json.put("hashLogin", Globals.globalHash);
                json.put("ticketId", ticketId);
                json.put("attId", attId);

                JSONObject j = jh.GetJSON(json);

                if (j != null){
                    // Only a Result of 1 counts as success. getInt and getString throw if their
                    // keys are missing, which lands in the catch and reports a connection error.
                    result = j.getInt("Result");
                    message = TextHelper.parseHtml(j.getString("Message"));
                    Log.i(TAG, "GetAttachment result:" + result + " message " + message);
                    if (result == 1) {
                        JSONArray rc = j.getJSONArray("data");
                        // Only the first data element is read. With an empty array both strings
                        // stay empty, while success still follows Result.
                        if (rc != null && rc.length() > 0) {
                            fileStr64 = rc.getJSONObject(0).getString("fileStr64");
                            attName = rc.getJSONObject(0).getString("attName");
                        }
                    }
                }else{
                    message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");
                }
            }catch (Exception e) {
                e.printStackTrace();
                message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");
                attName = "";
                result = 0;
            }

            // onPostExecute reads this layout back: [0] Boolean success, [1] message, [2] Base64
            // payload, [3] ticketId, [4] attId, [5] attName.
            return new Object[]{(result == 1), message, fileStr64, ticketId, attId, attName};
        }

        @Override
        protected void onPostExecute(Object[] response) {
            Boolean ok = false;
            Log.i(TAG, "GetAttachment onPostExecute");
            // The flag is cleared first, so a new download can start even if writing the file
            // fails below.
            mGetAttachment = null;

            ok = (Boolean) response[0];
            String message = response[1].toString();
            String fileStr64 = response[2].toString();
            String ticketId = response[3].toString();
            String attId = response[4].toString();
            String attName = response[5].toString();

            if (ok){
                File file = new File(caller.getContext().getCacheDir(), FileHelper.ticketAttFileName(ticketId, attId, attName));
                if (file != null){
                    // Any existing copy is removed so createNewFile can succeed and the file holds
                    // only this download. If createNewFile still returns false, no callback is
                    // made.
                    if (file.exists() == true){
                        file.delete();
                    }
                    try{
                        if (file.createNewFile() == true){
                            byte [] byteArray = Base64Modified.decode(fileStr64);
                            FileOutputStream fOut;
                            fOut = new FileOutputStream(file, false);
                            try {
                                fOut.write(byteArray);
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }

                            // Success is reported only after the stream is closed, so the caller
                            // sees the complete file.
                            caller.getAttachmentOK(ticketId, attId);
                        }
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                        message = appDelegate.GetLanguageItem("ServerResultZeroLabel","Execution error");
                        caller.getAttachmentNOK(message);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        message = appDelegate.GetLanguageItem("ServerResultZeroLabel","Execution error");
                        caller.getAttachmentNOK(message);
                    }
                }
            }else{
                caller.getAttachmentNOK(message);
            }
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "GetAttachment onCancelled");
            mGetAttachment = null;
            caller.getAttachmentCanceled();
        }
    }

    public void getAttachment(IGetAttachmentCaller mCaller, String ticketId, String attId) {
        this.caller = mCaller;
        Log.i(TAG, "getAttachment");
        // The caller is replaced before this check. A second request made while one runs is
        // therefore dropped, yet the running task reports to the newest caller.
        if (mGetAttachment != null) return;
        // The caller's context must be the Globals application object, or this cast throws. It is
        // set before execute because doInBackground uses it for error messages.
        appDelegate = (Globals) caller.getContext();
        mGetAttachment = new GetAttachment();
        mGetAttachment.execute(ticketId, attId);
    }
}
