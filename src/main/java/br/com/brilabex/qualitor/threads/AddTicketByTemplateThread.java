/*
 * Sends one "AddTicketByTemplate" request to the server on a background thread and reports the
 * outcome to an IAddTicketByTemplateCaller. addTicketByTemplate starts the AsyncTask. Its
 * doInBackground builds the JSON request, calls JSONHelper.GetJSON and packs a success flag, a
 * message and the first data object into an array. onPostExecute then runs on the main thread,
 * puts that object at the front of Globals.loadedRecords, saves the cache and calls the caller's
 * OK or NOK callback. The mAddTicketByTemplate field holds the running task and also blocks a
 * second one from starting.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddTicketByTemplateThread {
    private static final String TAG = "AddTicketByTemplateThread";

    /**
     * Read by every task callback, so it must be set before the task is executed.
     */
    private IAddTicketByTemplateCaller caller = null;
    private AddTicketByTemplate mAddTicketByTemplate = null;
    /**
     * Filled by casting the caller's Context to Globals and used only to look up the localized
     * server error text.
     */
    Globals appDelegate = null;

    public AddTicketByTemplateThread() { }

    private class AddTicketByTemplate extends AsyncTask<Object, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Object... params) {
            Log.i(TAG, "AddTicketByTemplate doInBackground");
            int result = 0;
            String message = "";
            String templateId = params[0].toString();
            String ticketTitle = params[1].toString();
            String ticketDesc = params[2].toString();
            int contactId =  (int) params[3];
            String customerId =  params[4].toString();
            JSONObject data = null;

            try {
                JSONHelper jh = new JSONHelper();
                JSONObject json = new JSONObject();
                JSONArray jsonData = new JSONArray();
                json.put("method", "AddTicketByTemplate");
                json.put("hashLogin", Globals.globalHash);
                json.put("templateId", templateId);
                json.put("ticketTitle", ticketTitle);
                json.put("ticketDesc", ticketDesc);
                // A contactId of -1 means "no contact", so the key is left out of the request
                // instead of being sent as -1.
                if (contactId != -1) json.put("contactId", contactId);
                if (customerId != null && customerId.length() > 0) json.put("customerId", customerId);

                JSONObject j = jh.GetJSON(json);

                if (j != null){
                    // Only a Result of 1 counts as success; any other value goes to the NOK
                    // callback with the server's message.
                    result = j.getInt("Result");
                    message = TextHelper.parseHtml(j.getString("Message"));
                    Log.i(TAG, "AddTicketByTemplate result:" + result + " message " + message);

                    // Only the first element of "data" is kept, so an empty or missing array
                    // leaves data null even on success.
                    if (result == 1 && j.has("data") && j.getJSONArray("data").length() > 0) {
                        data = j.getJSONArray("data").getJSONObject(0);
                    }
                }else{
                    // A null reply and any exception both end with the same localized error text
                    // and a result of 0.
                    message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                message = appDelegate.GetLanguageItem("ServerErrorLabel","Could not connect to the server");
            }

            // onPostExecute reads this array by position: index 0 is the Boolean flag, 1 the
            // message and 2 the JSONObject, which may be null.
            return new Object[] { (result == 1), message, data };
        }

        @Override
        protected void onPostExecute(Object[] response) {
            // The field is cleared first, so a callback below can start a new request.
            mAddTicketByTemplate = null;
            Log.i(TAG, "AddTicketByTemplate onPostExecute");

            Boolean ok = false;
            ok = (Boolean) response[0];
            String message = response[1].toString();
            JSONObject data = null;
            if (response[2] != null) data = (JSONObject) response[2];

            if (ok){
                String itemCode = "";
                String ticketId = "";
                // Without data the cache is left unchanged, and the OK callback gets an empty
                // itemCode and ticketId.
                if (data != null){
                    try {
                        if (data.has("itemCode")) itemCode = data.getString("itemCode");
                        if (data.has("ticket") && data.getJSONArray("ticket").length() > 0){
                            JSONObject ticket = data.getJSONArray("ticket").getJSONObject(0);
                            if (ticket.has("ticketId")) ticketId = ticket.getString("ticketId");
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The new record is placed ahead of the old ones, so [A, B] becomes [new,
                        // A, B].
                        JSONArray previous = new JSONArray(Globals.loadedRecords.toString());
                        JSONArray merged =  new JSONArray();
                        merged.put(data);
                        for (int i = 0; i < previous.length(); i++){
                            merged.put(previous.getJSONObject(i));
                        }
                        Globals.loadedRecords = merged;
                        // Grava novamente no cache;
                        SaveLoadedRecordsCacheThread.saveLoadedRecords(caller.getContext());
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                caller.addTicketByTemplateOK(itemCode, ticketId);
            }else{
                caller.addTicketByTemplateNOK(message);
            }
        }

        @Override
        protected void onCancelled() {
            mAddTicketByTemplate = null;
            Log.i(TAG, "AddTicketByTemplate onCancelled");
            caller.addTicketByTemplateCanceled();
        }
    }

    public void addTicketByTemplate(IAddTicketByTemplateCaller mCaller, String templateId, String ticketTitle, String ticketDesc, Integer contactId, String customerId) {
        // The caller is replaced before the busy check, so a call made while a task is running
        // drops its arguments but sends that task's callbacks to the new caller.
        this.caller = mCaller;
        Log.i(TAG, "addTicketByTemplate");
        if (mAddTicketByTemplate != null) {
            return;
        }
        appDelegate = (Globals) caller.getContext();
        mAddTicketByTemplate = new AddTicketByTemplate();
        mAddTicketByTemplate.execute(templateId, ticketTitle, ticketDesc, contactId, customerId);
    }
}
