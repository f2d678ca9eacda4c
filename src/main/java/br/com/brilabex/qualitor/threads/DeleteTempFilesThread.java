/*
 * Deletes, on a background AsyncTask, every cache-directory file whose name starts with
 * tmp_ticket_. The mDeleteTempFiles field is a busy flag: deleteTempFiles starts a task only when
 * it is null, and onPostExecute resets it, so calls made during a sweep are ignored.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class DeleteTempFilesThread {
    private static final String TAG = "DeleteTempFilesThread";

    private Context context = null;
    private DeleteTempFiles mDeleteTempFiles = null;

    public DeleteTempFilesThread() { }

    private class DeleteTempFiles extends AsyncTask<Void, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Void... params) {
            Log.i(TAG, "DeleteTempFiles doInBackground");
            try {
                // Any exception here is printed and ends the sweep, and files already deleted stay
                // deleted.
                File dir = context.getCacheDir();
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++){
                    if (files[i].getName().startsWith("tmp_ticket_")){
                        files[i].delete();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            return new Object[] {  };
        }

        @Override
        protected void onPostExecute(Object[] results) {
            mDeleteTempFiles = null;
        }
    }

    public void deleteTempFiles(Context context) {
        Log.i(TAG, "SetTransferTicket");
        // This is stored before the busy check, so a call made during a running sweep still
        // replaces the context that task reads.
        this.context = context;
        if (mDeleteTempFiles != null) {
            return;
        }
        mDeleteTempFiles = new DeleteTempFiles();
        mDeleteTempFiles.execute();
    }
}
