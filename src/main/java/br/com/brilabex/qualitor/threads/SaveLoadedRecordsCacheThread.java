/*
 * Writes the loaded records to cache on a background AsyncTask by calling saveLoadedRecords on the
 * application's Globals object. A static task reference works as a busy flag: it is set when a
 * task starts and cleared in onPostExecute or onCancelled, so at most one save runs at a time.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;

import java.io.IOException;

public class SaveLoadedRecordsCacheThread {

    private static final String TAG = "SaveLoadedRecordsCacheThread";

    private static SaveLoadedRecords mSaveLoadedRecords = null;

    static Globals appDelegate = null;

    /**
     * A request is dropped, not queued, while a save is running or while
     * Globals.lastLoadRecordStatus is positive. The context must be the Globals application
     * object, or the cast throws ClassCastException.
     */
    public static void saveLoadedRecords(Context context) {
        Log.i(TAG, "saveLoadedRecord");

        if (mSaveLoadedRecords != null) {
            return;
        }

        if (Globals.lastLoadRecordStatus > 0) {
            return;
        }

        appDelegate = (Globals)context;
        mSaveLoadedRecords = new SaveLoadedRecords();
        mSaveLoadedRecords.execute();
    }

    private static class SaveLoadedRecords extends AsyncTask<Void, Void, Object[]> {
        @Override
        protected  Object[] doInBackground(Void... params) {
            Log.i(TAG, "SaveLoadedRecords doInBackground");

            try {
                appDelegate.saveLoadedRecords();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return new Object[]{};
        }

        @Override
        protected void onPostExecute(final Object[] results) {
            Log.i(TAG, "SaveLoadedRecords onPostExecute");
            mSaveLoadedRecords = null;
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "SaveLoadedRecords onCancelled");
            mSaveLoadedRecords = null;
        }
    }
}
