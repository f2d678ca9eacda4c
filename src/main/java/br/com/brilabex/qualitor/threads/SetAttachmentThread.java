/*
 * Uploads one file attachment for a ticket on an AsyncTask and reports the outcome to an
 * ISetAttachmentCaller. The file is read fully into memory, encoded with Base64Modified and sent
 * in a SetAttachment request along with the session hash. On success, if the server returns an
 * updated record, it replaces the entry in Globals.loadedRecords with the same itemCode and the
 * cache is saved before setAttachmentOK is called. Each instance runs one upload at a time,
 * guarded by mSetAttachment.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Base64Modified;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;
import br.com.brilabex.qualitor.helpers.TicketFollowUpAttachEntity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetAttachmentThread {

    private static final String TAG = "SetAttachmentThread";

    private ISetAttachmentCaller caller = null;

    private SetAttachment mSetAttachment = null;

    Globals appDelegate = null;

    /**
     * Kept so that onCancelled can name the attachment. It is set on every call, even one ignored
     * because an upload is pending.
     */
    private String fileName = "";

    public SetAttachmentThread() {
    }

    public void setAttachment(ISetAttachmentCaller caller, String ticketId, String itemCode, TicketFollowUpAttachEntity attach) {
        this.caller = caller;

        fileName = attach.Name;

        Log.i(TAG, "setAttachment");

        // A call made while an upload is pending is dropped, but caller and fileName were already
        // replaced.
        if (mSetAttachment != null) {
            return;
        }
        appDelegate = (Globals)caller.getContext();
        mSetAttachment = new SetAttachment();
        // Parameters travel as Object[] in the order ticketId, itemCode, attach, matching the
        // casts in doInBackground.
        mSetAttachment.execute(ticketId, itemCode, attach);
    }

    private class SetAttachment extends AsyncTask<Object, Void, Object[]> {
        @Override
        protected  Object[] doInBackground(Object... params) {
            Log.i(TAG, "SetAttachment doInBackground");

            String ticketId = params[0].toString();
            String itemCode = params[1].toString();
            TicketFollowUpAttachEntity attach = (TicketFollowUpAttachEntity)params[2];

            String message = "";
            JSONObject jUpdatedRecord = null;
            int result = 0;
            try {
                File file = new File(attach.Path);
                // The length is cast to int and used both as the buffer size and as the fileSize
                // sent to the server.
                int size = (int) file.length();
                byte[] bytes = new byte[size];
                BufferedInputStream buf = null;
                buf = new BufferedInputStream(new FileInputStream(file));
                try {
                    buf.read(bytes, 0, bytes.length);
                } finally {
                    buf.close();
                }
                String fileStr = Base64Modified.encode(bytes);
                String idPrivate = attach.Private ? "1" : "0";
                String fileSize = String.valueOf(size);

                JSONHelper jsonHelper = new JSONHelper();
                JSONObject json = new JSONObject();
                JSONObject jsonSend = new JSONObject();
                json.put("method", "SetAttachment");
                json.put("hashLogin", Globals.globalHash);
                json.put("ticketId", ticketId);
                json.put("fileName", attach.Name);
                json.put("classId", attach.AttClassId);
                json.put("idPrivate", idPrivate);
                json.put("fileStr64", fileStr);
                json.put("mimeType", attach.MimeType);
                json.put("fileSize", fileSize);
                JSONObject jsonRes = jsonHelper.GetJSON(json);
                if (jsonRes != null) {
                    result = jsonRes.getInt("Result");
                    String tempMessage = jsonRes.getString("Message");
                    message = TextHelper.parseHtml(tempMessage);
                    Log.i(TAG, "SetAttachment result:" + result + " message "+ message);

                    if (result == 1) {
                        if (jsonRes.has("data")) {
                            JSONArray ja = jsonRes.getJSONArray("data");
                            if (ja.length() > 0) {
                                jUpdatedRecord = ja.getJSONObject(0);
                            }
                        }
                    }
                }
                else {
                    // A null response is a failure carrying the ServerErrorLabel message.
                    result = 0;
                    message = Globals.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
                }
            } catch (Exception e) {
                // result is not changed here, so if the exception comes after Result was read as
                // 1, the upload is still reported as successful, with the error message.
                message = Globals.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
                e.printStackTrace();
            }

            // Returns {Boolean success, message, file name, itemCode, updated record or null}.
            // Callbacks receive the file name as attachmentId.
            return new Object[]{Boolean.valueOf(result == 1), message, attach.Name, itemCode, jUpdatedRecord};
        }

        @Override
        protected void onPostExecute(final Object[] results) {
            // Cleared first so that a callback can start another upload.
            mSetAttachment = null;
            Log.i(TAG, "SetAttachment onPostExecute");

            Boolean success = Boolean.valueOf(false);
            success = ((Boolean)results[0]).booleanValue();
            String message = results[1].toString();
            String attachmentId = results[2].toString();
            String itemCode = results[3].toString();
            JSONObject jUpdatedRecord = null;
            if (results[4] != null) {
                jUpdatedRecord = (JSONObject)results[4];
            }

            if (success) {
                if (jUpdatedRecord != null) {
                    // Linear search for the first record whose itemCode matches. It is replaced in
                    // place, the cache is saved once, and the loop stops. Records that cannot be
                    // read or lack itemCode are skipped. If none matches, nothing is saved, but
                    // setAttachmentOK is still called.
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
                                        Globals.loadedRecords.put(i, jUpdatedRecord);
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

                caller.setAttachmentOK(attachmentId);
            }
            else {
                caller.setAttachmentNOK(attachmentId, message);
            }
        }

        @Override
        protected void onCancelled() {
            mSetAttachment = null;
            Log.i(TAG, "SetAttachment onCancelled");
            // Uses the stored fileName because no results reach onCancelled.
            caller.setAttachmentCanceled(fileName);
        }
    }
}
