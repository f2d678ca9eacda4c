/*
 * Reports an attachment request as success with ticket and attachment ids, a failure message, or
 * cancellation.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

public interface IGetAttachmentCaller {
    void getAttachmentOK(String ticketId, String attId);

    void getAttachmentNOK(String message);

    void getAttachmentCanceled();

    Context getContext();
}
