/*
 * Fetches a company's logo from the server and saves it at the path given by
 * FileHelper.companyLogoFullPath, reporting through an IGetCompanyLogoCaller. getCompanyLogo runs
 * at most one GetCompanyLogo task at a time, tracked in mGetCompanyLogo. doInBackground issues the
 * GetCompanyLogo JSON request. onPostExecute writes the decoded Base64 image and calls
 * getCompanyLogoOK or getCompanyLogoNOK, and onCancelled calls getCompanyLogoCanceled.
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

public class GetCompanyLogoThread {
    private static final String TAG = "GetCompanyLogoThread";

    private IGetCompanyLogoCaller caller = null;
    private GetCompanyLogo mGetCompanyLogo = null;
    Globals appDelegate = null;

    public GetCompanyLogoThread() { }

    private class GetCompanyLogo extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {
            Log.i(TAG, "GetCompanyLogo doInBackground");

            int result = 0;
            String message = "";
            String companyImage = "";

            String companyId = params[0];

            JSONHelper jh = new JSONHelper();
            JSONObject json = new JSONObject();

            try {
                json.put("method", "GetCompanyLogo");
                json.put("hashLogin", "");
                json.put("companyId", companyId);

                // A null reply gives the localized connection-error text. An exception while
                // building or parsing the request gives the same text, with result forced to 0.
                JSONObject j = jh.GetJSON(json);

                if (j != null){
                    result = j.getInt("Result");
                    message = TextHelper.parseHtml(j.getString("Message"));
                    Log.i(TAG, "GetCompanyLogo result:" + result + " message " + message);
                    if (result == 1) {
                        JSONArray rc = j.getJSONArray("data");
                        if (rc != null && rc.length() > 0) {
                            JSONObject r = rc.getJSONObject(0);
                            // companyImage is taken only when the key exists and is non-empty, so
                            // a success reply without an image leaves it empty.
                            if (r.has("companyImage") && r.getString("companyImage").length() > 0){
                                companyImage = r.getString("companyImage");
                            }
                        }
                    }
                }else{
                    message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");
                }
            }catch (Exception e) {
                e.printStackTrace();
                message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");
                result = 0;
            }

            // onPostExecute indexes this order: [0] Boolean success, [1] message, [2] companyId,
            // [3] Base64 image.
            return new Object[]{(result == 1), message, companyId, companyImage};
        }

        @Override
        protected void onPostExecute(Object[] response) {
            Boolean ok = false;
            Log.i(TAG, "GetCompanyLogo onPostExecute");
            mGetCompanyLogo = null;

            ok = (Boolean) response[0];
            String message = response[1].toString();
            String companyId = response[2].toString();
            String companyImage = response[3].toString();

            // A successful request still ends in getCompanyLogoNOK when no image came back. For
            // example, Result 1 with an empty data array passes the server's own Message to the
            // caller.
            if (ok && companyImage != null && companyImage.length() > 0){
                File file = new File(FileHelper.companyLogoFullPath(companyId, caller.getContext()));
                if (file != null){
                    // Any old logo is deleted first so the new one fully replaces it. If
                    // createNewFile returns false, neither OK nor NOK is called.
                    if (file.exists() == true){
                        file.delete();
                    }
                    try{
                        if (file.createNewFile() == true){
                            byte [] byteArray = Base64Modified.decode(companyImage);
                            FileOutputStream fOut;
                            fOut = new FileOutputStream(file, false);
                            try {
                                fOut.write(byteArray);
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }

                            // This is called only after the stream is flushed and closed.
                            caller.getCompanyLogoOK(companyId);
                        }
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // Write failures are reported with the localized execution-error text
                        // rather than the server message.
                        message = appDelegate.GetLanguageItem("ServerResultZeroLabel","Execution error");
                        caller.getCompanyLogoNOK(message);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        message = appDelegate.GetLanguageItem("ServerResultZeroLabel","Execution error");
                        caller.getCompanyLogoNOK(message);
                    }
                }
            }else{
                caller.getCompanyLogoNOK(message);
            }
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "GetCompanyLogo onCancelled");
            mGetCompanyLogo = null;
            caller.getCompanyLogoCanceled();
        }
    }

    public void getCompanyLogo(IGetCompanyLogoCaller mCaller, String companyId) {
        this.caller = mCaller;
        Log.i(TAG, "getCompanyLogo");
        // A request made while one is in flight is ignored. The caller field is already updated,
        // though, so the running task's callbacks reach the new caller.
        if (mGetCompanyLogo != null) return;
        // The caller's context must be the Globals instance. It is set before execute because the
        // background error paths read it.
        appDelegate = (Globals) caller.getContext();
        mGetCompanyLogo = new GetCompanyLogo();
        mGetCompanyLogo.execute(companyId);
    }
}
