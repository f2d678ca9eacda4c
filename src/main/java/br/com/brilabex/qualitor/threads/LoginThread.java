/*
 * Runs a user login against the server on an AsyncTask and reports the outcome to an ILoginCaller.
 * attemptLogin always sends a Login request. attemptReloginIfNecessary first checks the stored
 * session hash with LoadStats and logs in again only if that check does not return 1. On success,
 * getLoginAllParams copies the first data object into static Globals fields, preferences are
 * saved, and a translation dictionary is fetched when needed. Each instance runs one request at a
 * time: mAuthTask is non-null while a task is pending and is cleared in onPostExecute or
 * onCancelled.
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
import org.json.JSONException;
import org.json.JSONObject;

public class LoginThread {

    private static final String TAG = "LoginThread";

    /**
     * Receives the result callbacks. It is overwritten on every attempt call, even one ignored
     * because a task is already pending, so a running task reports to the latest caller.
     */
    private ILoginCaller caller = null;

    /**
     * Non-null exactly while a Login task is pending, and serves as the guard against starting a
     * second one.
     */
    private Login mAuthTask = null;
    private String loginName = "";
    private String loginPwd = "";
    /**
     * Picks the LoadStats branch in doInBackground and changes how a Login result of 0 is treated
     * there and in onPostExecute.
     */
    private boolean isReloginIfNecessary = false;

    /**
     * Caller's context cast to Globals and set on each started attempt; used to save preferences,
     * load and save the language dictionary, and log out.
     */
    Globals appDelegate = null;

    public LoginThread() {
    }

    public void attemptLogin(ILoginCaller caller, String loginName, String loginPwd, boolean forceLanguage) {
        this.caller = caller;

        Log.i(TAG, "attemptLogin");

        // A call made while a task is pending is dropped, although the caller field above has
        // already been replaced.
        if (mAuthTask != null) {
            return;
        }
        this.loginName = loginName;
        this.loginPwd = loginPwd;
        isReloginIfNecessary = false;
        // The caller's context must be the Globals instance, otherwise this cast throws
        // ClassCastException before any task starts.
        appDelegate = (Globals)caller.getContext();
        mAuthTask = new Login();
        // forceLanguage travels as the single task parameter and is read back as params[0].
        mAuthTask.execute(forceLanguage);
    }

    public void attemptReloginIfNecessary(ILoginCaller caller, String loginName, String loginPwd, boolean forceLanguage) {
        this.caller = caller;

        Log.i(TAG, "attemptReloginIfNecessary");

        if (mAuthTask != null) {
            return;
        }
        this.loginName = loginName;
        this.loginPwd = loginPwd;
        isReloginIfNecessary = true;
        appDelegate = (Globals)caller.getContext();
        mAuthTask = new Login();
        mAuthTask.execute(forceLanguage);
    }

    /**
     * Marks the user as logged in and moves the previous login time into globalLoginTimePrevious
     * before stamping the current time. If hashLogin is missing, the old hash is kept because the
     * catch is empty.
     */
    public void getLoginParams(JSONObject json) {

        Globals.globalLogin = true;
        Globals.globalLoginTimePrevious = Globals.globalLoginTime;
        Globals.globalLoginTime = System.currentTimeMillis();
        Globals.globalLastLoginOk = Globals.globalLogin;

        try {
            Globals.globalHash = json.getString("hashLogin");
        } catch (JSONException e) {

        }

        Globals.globalSystemLoginTimeStamp = 0;
    }

    /**
     * Copies the login parameters from one server data object into Globals. Fields with an empty
     * catch keep their previous values when the key is absent or has the wrong type; the others
     * are reset to an empty string, 0 or an empty array.
     */
    public void getLoginAllParams(JSONObject json) {
        getLoginParams(json);
        try {
            // changePass is read as an int, and any value other than 1 gives false.
            int changePass = json.getInt("changePass");
            if (changePass == 1) {
                Globals.globalChangePass = true;
            } else {
                Globals.globalChangePass = false;
            }
        } catch (JSONException e) {

        }
        try {
            Globals.changePassword = json.getInt("changePassword");
        } catch (JSONException e) {
            Globals.changePassword = 0;
        }
        try {
            Globals.globalChangeURL = json.getBoolean("changeURL");
        } catch (JSONException e) {
        }
        try {
            Globals.globalCompanyName = json.getString("companyName");
        } catch (JSONException e) {
            Globals.globalCompanyName = "";
        }
        // The server's companyId is used only when none is set yet, so a company chosen earlier is
        // not replaced.
        if ("".equals(Globals.globalCompanyId)) {
            try {
                Globals.globalCompanyId = json.getString("companyId");
            } catch (JSONException e) {
                Globals.globalCompanyId = "";
            }
        }
        try {
            if (json.has("customerName")) {
                Globals.globalCustomerName = json.getString("customerName");
            } else {
                Globals.globalCustomerName = "";
            }
        } catch (JSONException e) {
            Globals.globalCustomerName = "";
        }
        try {
            Globals.globalQualitorVersion = json.getString("qualitorVersion");
        } catch (JSONException e) {
            Globals.globalQualitorVersion = "";
        }
        try {
            Globals.globalUserName = json.getString("userName");
        } catch (JSONException e) {
            Globals.globalUserName = "";
        }
        try {
            Globals.globalLanguageId = json.getInt("languageId");
        } catch (JSONException e) {

        }
        try {
            Globals.globalNewRec = json.getInt("newRec");
        } catch (JSONException e) {

        }
        try {
            Globals.globalOverRec = json.getInt("overRec");
        } catch (JSONException e) {

        }
        try {
            Globals.globalTakeCount = json.getInt("takeCount");
        } catch (JSONException e) {

        }
        try {
            Globals.globalUploadSize = json.getInt("uploadSize");
        } catch (JSONException e) {

        }
        try {
            Globals.menuController = json.getJSONArray("menuController");
        } catch (JSONException e) {
            Globals.menuController = new JSONArray();
        }
    }

    /**
     * The result array is {Integer result, String message, JSONArray ja}. 1 is success, 1001 and
     * 1004 carry selection lists, -1 means no response or an exception, and other values are
     * server failures.
     */
    private class Login extends AsyncTask<Boolean, Void, Object[]> {
        @Override
        protected  Object[] doInBackground(Boolean... params) {
            Log.i(TAG, "UserLogin doInBackground");

            boolean forceLanguage = params[0].booleanValue();

            String message = "";
            JSONArray ja = null;
            int result = 0;
            try {
                JSONHelper jsonHelper = new JSONHelper();
                boolean doLogin = true;
                if (isReloginIfNecessary) {
                    // Only log in again if the current session hash is no longer valid
                    JSONObject json = new JSONObject();
                    json.put("method", "LoadStats");
                    json.put("hashLogin", Globals.globalHash);
                    JSONObject jsonRes = jsonHelper.GetJSON(json);
                    // A null LoadStats response skips the login and is reported as a connection
                    // error (-1).
                    if (jsonRes != null) {
                        result = jsonRes.getInt("Result");
                        String tempMessage = jsonRes.getString("Message");
                        message = TextHelper.parseHtml(tempMessage);
                        // Result 1 means the hash is still valid, so no Login is sent, the message
                        // is cleared and onPostExecute calls loginOK.
                        if (result == 1) {
                            message = "";
                            doLogin = false;
                        }
                    }
                    else {
                        doLogin = false;
                        result = -1;
                        message = caller.getContext().getString(R.string.login_alert_error_default_message);
                    }
                }
                if (doLogin) {
                    JSONObject json = new JSONObject();
                    json.put("method", "Login");
                    json.put("userName", loginName);
                    json.put("passWord", loginPwd);
                    // An empty company id is sent as "-1".
                    json.put("companyId", Globals.globalCompanyId.equals("") ? "-1" : Globals.globalCompanyId);
                    json.put("devType", "android");
                    json.put("devToken", Globals.globalDevToken);
                    json.put("appVersion", Globals.appVersion);
                    json.put("clientVersion", Globals.clientVersion);
                    json.put("latitude", Globals.latitude);
                    json.put("longitude", Globals.longitude);
                    json.put("location", Globals.completeAddress);
                    json.put("customerId", Globals.globalCustomerId);
                    json.put("modelId", Globals.globalModelId);
                    json.put("qcrypt", "true");
                    JSONObject jsonRes = jsonHelper.GetJSON(json);
                    if (jsonRes != null) {
                        result = jsonRes.getInt("Result");
                        String tempMessage = jsonRes.getString("Message");
                        message = TextHelper.parseHtml(tempMessage);
                        Log.i(TAG, "result:" + result + " message "+ message);

                        // Result 0 calls setLogout only on a normal login. During a relogin it is
                        // left to onPostExecute, which reports invalid credentials.
                        if (result == 0) {
                            if (!isReloginIfNecessary) {
                                appDelegate.setLogout(false, true);
                            }
                        }
                        else if (result == 1001) {
                            // The data array is passed unchanged to the caller's selectCompany
                            // (1001) or selectCustomer (1004).
                            ja = jsonRes.getJSONArray("data");
                        }
                        else if (result == 1004) {
                            ja = jsonRes.getJSONArray("data");
                        }
                        else if (result == 1) {
                            // Only the first data object is used. The credentials, company and URL
                            // are stored as the last successful ones, and preferences are saved
                            // before the stored dictionary is loaded.
                            ja = jsonRes.getJSONArray("data");
                            if (ja.length() > 0) {
                                JSONObject jo = ja.getJSONObject(0);
                                Globals.globalLogin = true;
                                Globals.globalLoginOffLine = false;
                                Globals.globalLoginName = loginName;
                                Globals.globalLoginPwd = loginPwd;
                                Globals.globalLastLoginPwd = loginPwd;
                                Globals.globalLastCompanyId = Globals.globalCompanyId;
                                Globals.globalLastMainURL = Globals.globalMainURL;
                                getLoginAllParams(jo);
                                appDelegate.savePrefs();
                                appDelegate.loadLanguageDic();
                                // Translations are downloaded when forced or when no stored
                                // dictionary was loaded. ja and message are reused, so on this
                                // path the returned array is the translation list; onPostExecute
                                // ignores both for result 1.
                                if (forceLanguage || Globals.languageDic == null || Globals.languageDic.size() == 0) {
                                    JSONObject jsonSend = new JSONObject();
                                    jsonSend.put("method", "GetTranslate");
                                    jsonSend.put("hashLogin", Globals.globalHash);
                                    jsonSend.put("languageId", Globals.globalLanguageId);
                                    JSONObject jsonTranslateRes = jsonHelper.GetJSON(jsonSend);
                                    if (jsonTranslateRes != null) {
                                        int translateResult = jsonTranslateRes.getInt("Result");
                                        tempMessage = jsonTranslateRes.getString("Message");
                                        message = TextHelper.parseHtml(tempMessage);
                                        if (translateResult == 1) {
                                            ja = jsonTranslateRes.getJSONArray("data");
                                            // An empty translation list keeps the existing
                                            // dictionary; a non-empty one replaces it entirely and
                                            // is saved.
                                            if (ja.length() > 0) {
                                                Globals.languageDic = new HashMap<String, String>();
                                                for (int i = 0; i < ja.length(); i++) {
                                                    JSONObject jsonLabel = ja.getJSONObject(i);
                                                    String lblId = jsonLabel.getString("lblId");
                                                    String str = jsonLabel.getString("str");
                                                    Globals.languageDic.put(lblId, str);
                                                }
                                                appDelegate.saveLanguageDic();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        result = -1;
                        message = caller.getContext().getString(R.string.login_alert_error_default_message);
                    }
                }

            } catch (Exception e) {
                // Any failure becomes -1, including a missing Result or Message key. This holds
                // even when the failure comes after Globals were already updated by a successful
                // Login, for example during the translation fetch.
                e.printStackTrace();
                message = caller.getContext().getString(R.string.login_alert_error_default_message);
                result = -1;
            }

            return new Object[]{Integer.valueOf(result), message, ja};
        }

        @Override
        protected void onPostExecute(final Object[] results) {
            Log.i(TAG, "UserLogin onPostExecute");
            // Cleared before the callbacks so that a handler can start a new attempt.
            mAuthTask = null;

            int result = ((Integer)results[0]).intValue();
            String message = results[1].toString();
            JSONArray ja = (JSONArray)results[2];

            // In a relogin, 0 from Login means the stored credentials were rejected; in a normal
            // login, 0 falls through to loginNOK. Example: LoadStats returns 0, so Login runs;
            // Login returns 0, which gives loginInvalidUserPwd.
            if (isReloginIfNecessary && (result == 0)) {
                caller.loginInvalidUserPwd(message);
            }
            else if (result == 1) {
                caller.loginOK();
            }
            else if (result == 1001) {
                caller.selectCompany(ja);
            }
            else if (result == 1004) {
                caller.selectCustomer(ja);
            }
            else if (result == -1) {
                caller.loginConnectionError(message);
            }
            else {
                caller.loginNOK(message);
            }
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "UserLogin onCancelled");
            // Clears the guard so later attempts are accepted; no result array is available here.
            mAuthTask = null;
            caller.loginCanceled();
        }
    }
}
