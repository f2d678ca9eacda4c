/*
 * Reports a company logo request as success with the company id, a failure message, or
 * cancellation.
 */
package br.com.brilabex.qualitor.threads;

import android.content.Context;

public interface IGetCompanyLogoCaller {
    void getCompanyLogoOK(String companyId);

    void getCompanyLogoNOK(String message);

    void getCompanyLogoCanceled();

    Context getContext();
}
