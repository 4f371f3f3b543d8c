/*
 * Asks the server to validate a certificate chain through ActiveSync ValidateCert and packs the
 * answer into a Bundle. run builds a JobValidateCert with the CRL flag as 1 or 0. If the overall
 * status is SUCCESS but any certificate reports NOT_CONTACTED, it runs a second job with CRL
 * checking off and keeps that job's result. toBundle then writes nx_error_code, plus either the
 * per-certificate statuses or the failing status.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobValidateCert;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.StatusElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

public class EasValidateCert extends EasOperation {
    private final Context mContext;

    public EasValidateCert(final Context context, final AccountEntity account,
                           final CommandAlarm commandAlarm,
                           final DomainFactory factory) {
        super(account, commandAlarm, factory);
        mContext = context;
    }

    /**
     * Always returns a bundle with nx_error_code: 0 on success, 65632 on a failed status or an
     * exception.
     */
    public Bundle run(String[] certificateChain, String[] certificate, boolean checkCRL) {
        Bundle bundle = new Bundle();

        try {
            // The job takes the CRL option as an int, 1 for checking and 0 for none.
            int value = checkCRL ? 1 : 0;
            JobValidateCert validateCert = new JobValidateCert(mContext, this, certificateChain, certificate,
                    value, mDomainFactory);
            int status = validateCert.run(mAccount, getAuth(true));
            LogTimber.tag("EasValidateCert").d("ValidateCert status : %d", status);

            if (status == StatusElement.SUCCESS.enumValue()) {
                boolean needCheck = false;
                // A null mCerts skips the loop, so no retry happens even on success.
                if (validateCert.mCerts != null) {
                    for (int certStatus : validateCert.mCerts) {
                        LogTimber.tag("EasValidateCert").d("cert status : %d", certStatus);
                        // One unreachable revocation source is enough to trigger the retry.
                        if (certStatus == StatusElement.NOT_CONTACTED.enumValue()) {
                            needCheck = true;
                            break;
                        }
                    }
                }

                if (needCheck) {
                    // try again that validated certs without CRL validation.
                    validateCert = new JobValidateCert(mContext, this, certificateChain, certificate,
                            0, mDomainFactory);
                    status = validateCert.run(mAccount, getAuth(true));
                }
            }

            return toBundle(validateCert, status);

        } catch (Exception e) {
            e.printStackTrace();
            // No vc_status is set here, which separates an exception from a failed status in
            // toBundle.
            bundle.putInt("nx_error_code", 65632);
            return bundle;
        }
    }

    private Bundle toBundle(JobValidateCert validateCert, int status) {
        Bundle bundle = new Bundle();
        if (status == StatusElement.SUCCESS.enumValue()) {
            bundle.putInt("nx_error_code", 0);
            // The per-certificate statuses from the job that produced the final status.
            bundle.putIntegerArrayList("vc_data", validateCert.mCerts);

        } else {
            LogTimber.tag("ValidateCert").i("ValidateCert error : " + status);
            bundle.putInt("nx_error_code", 65632);
            bundle.putInt("vc_status", status);
        }
        return bundle;
    }
}
