/*
 * Runs Globals.saveSuspReason on a background AsyncTask. A static task reference is the busy flag,
 * so only one save runs at once, and onPostExecute or onCancelled clears it on the UI thread so
 * the next call can start a new task.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;

import java.io.IOException;

public class SaveSuspReasonCacheThread {

    private static final String TAG = "SaveSuspReasonCacheThread";

    private static SaveSuspReason mSaveSuspReason = null;

    static Globals appDelegate = null;

    public static void saveSuspReason(Context context) {
        Log.i(TAG, "saveSuspReason");

        if (mSaveSuspReason != null) {
            return;
        }

        appDelegate = (Globals)context;
        mSaveSuspReason = new SaveSuspReason();
        mSaveSuspReason.execute();
    }

    private static class SaveSuspReason extends AsyncTask<Void, Void, Object[]> {
        @Override
        protected  Object[] doInBackground(Void... params) {
            Log.i(TAG, "SaveSuspReason doInBackground");

            try {
                // An IOException is only printed, so a failed save still reaches onPostExecute and
                // frees the flag; the empty result array is ignored.
                appDelegate.saveSuspReason();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return new Object[]{};
        }

        @Override
        protected void onPostExecute(final Object[] results) {
            Log.i(TAG, "SaveSuspReason onPostExecute");
            mSaveSuspReason = null;
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "SaveSuspReason onCancelled");
            mSaveSuspReason = null;
        }
    }
}
