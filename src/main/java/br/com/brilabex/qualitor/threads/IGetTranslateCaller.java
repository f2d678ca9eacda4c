/*
 * Reports a translation request as plain success, a failure message, or cancellation, and supplies
 * a Context.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

public interface IGetTranslateCaller {
    void getTranslateOK();

    void getTranslateNOK(String message);

    void getTranslateCanceled();

    Context getContext();
}
