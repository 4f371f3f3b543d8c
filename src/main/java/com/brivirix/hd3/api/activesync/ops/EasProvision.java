/*
 * Runs ActiveSync provisioning for one account and turns the outcome into an integer result code,
 * where 0 means provisioning succeeded or was not needed. Provisioning runs only when the account
 * has no protocol version or its sync key is empty or "0". JobProvision.tryProvision does the
 * exchange. A RedirectException makes the operation store the new host on both the account
 * repository and mHostAuth, then retry, following up to two redirects. Status codes from
 * EASResponseException are mapped by a switch, and any other exception yields 65666.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobProvision;
import com.brivirix.hd3.api.activesync.job.JobSyncFolderHierarchy;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.OptionResult;

/**
 * Provisioning operation built on EasOperation; it reads the base class's mAccount, mHostAuth,
 * repositories and compliance manager.
 */
public class EasProvision extends EasOperation {
    private static final String TAG = EasProvision.class.getName();

    /**
     * Passed unchanged to every tryProvision call, including the ones made after a redirect.
     */
    private final OptionResult mOptionBundle;
    private final Context mContext;

    public EasProvision(final Context context, final AccountEntity account,
                        final HostAuthEntity auth, CommandAlarm commandAlarm,
                        OptionResult optionBundle,
                        final DomainFactory factory) {
        super(account, auth, commandAlarm, factory);
        mOptionBundle = optionBundle;
        mContext = context;
    }

    /**
     * Returns 0 when provisioning is skipped or succeeds, 65667 when tryProvision returns false,
     * 65691 or 65632 for a refused or empty redirect, and a switch-mapped code for a server status
     * error.
     */
    public int run() {
        int errorCode = 0;
        String protocolVersion = null;
        if (mAccount != null) {
            protocolVersion = mAccount.getProtocolVersion();
        }

        LogTimber.tag("EasOperation").i("protocol:" + protocolVersion + ", mAccount.mSyncKey:" + mAccount.getSyncKey());
        // Example: version "14.1" with sync key "5" skips everything and returns 0, while version
        // "14.1" with sync key "0" provisions and clears folders first.
        if (protocolVersion == null || TextUtils.isEmpty(mAccount.getSyncKey()) ||
            "0".equals(mAccount.getSyncKey())) {
            // This test is narrower than the outer one, so a null protocol version alone
            // provisions without clearing the task and note folders.
            if (TextUtils.isEmpty(mAccount.getSyncKey()) || "0".equals(mAccount.getSyncKey())) {
                JobSyncFolderHierarchy.clearTaskAndNoteFolder(mMailboxRepository, mAccount.getId(),
                        mAccount.getEmailAddress(), 0);
            }

            // There are three nested try blocks. The innermost catches redirects. The middle one
            // maps EASResponseException status codes, including those thrown while retrying after
            // a redirect. The outermost turns anything else into 65666.
            try {
                try {
                    try {
                        if (!JobProvision.tryProvision(mContext, mAccount, getAuth(true),
                                mOptionBundle, mDomainFactory)) {
                            // A refusal without an exception leaves 65667 set and falls through to
                            // the final return.
                            errorCode = 65667;
                            LogTimber.tag("EasOperation").i("EasOperation", "provision error");
                        }
                    } catch (Exceptions.RedirectException e) {
                        // A redirect is refused with 65691 when the compliance configuration does not
                        // allow it, and the host address is left unchanged.
                        if (!mComplianceManager.canURLRedirection()) {
                            LogTimber.tag(TAG).w("redirection not allowed by compliance restriction on %s",
                                    mAccount.getEmailAddress());
                            // Returns before any host update, so the stored address stays as it
                            // was.
                            return 65691;
                        }

                        // When provisioning is redirected, the new host address is updated and
                        // provisioning is tried again.
                        try {
                            final String address = e.getRedirectString();
                            if (TextUtils.isEmpty(address)) {
                                // An empty redirect target ends the operation without changing the
                                // stored host.
                                return 65632;
                            }
                            LogTimber.tag(TAG, mAccountId).w("redirect #1: %s", address);
                            // The new host is stored, and set on this operation's host auth, before
                            // retrying, so getAuth(true) and tryProvision pick up the redirected address.
                            mAccountRepository.updateHostAddress(mAccount, address);
                            mHostAuth.setAddress(address);

                            if (JobProvision.tryProvision(mContext, mAccount, getAuth(true),
                                    mOptionBundle, mDomainFactory)) {
                                // errorCode is still 0 here, because the first attempt threw
                                // before anything assigned it.
                                return errorCode;
                            } else {
                                errorCode = 65667;
                                LogTimber.tag(TAG, mAccountId).v("provision error(Redirect)");
                            }

                        } catch (Exceptions.RedirectException e1) {
                            // A redirect thrown during the first retry is followed once more. A
                            // third redirect thrown inside this block leaves it and reaches the
                            // outer handlers.
                            final String address = e1.getRedirectString();
                            if (TextUtils.isEmpty(address)) {
                                return 65632;
                            }
                            LogTimber.tag(TAG, mAccountId).w("redirect #2: %s", address);
                            mAccountRepository.updateHostAddress(mAccount, address);
                            mHostAuth.setAddress(address);

                            // provision error
                            if (!JobProvision.tryProvision(mContext, mAccount, getAuth(true),
                                    mOptionBundle, mDomainFactory)) {
                                LogTimber.tag(TAG, mAccountId).v("provision error(Redirect2)");
                                errorCode = 65667;
                            } else {
                                // Reset explicitly so this path returns 0 after a successful
                                // second redirect.
                                errorCode = 0;
                            }
                        }
                    }
                } catch (EASResponseException e) {
                    e.printStackTrace();
                    int statusCode = e.getStatusCode();
                    LogTimber.tag(TAG).w("error occurred. " + statusCode);
                    // Example: 401 becomes 65633. 500 becomes 0, so the caller sees success. An
                    // unlisted value such as 403 falls to the default, 65666.
                    switch (statusCode) {
                        case 401:
                            errorCode = 65633;
                            break;

                        case 400:
                        case 405:
                        case 415:
                        case 500:
                            errorCode = 0;
                            break;

                        // Values outside the HTTP range are matched here too, and these two also
                        // map to 0.
                        case 65656:
                        case 65666:
                            errorCode = 0;
                            break;

                        case 129:
                        case 130:
                            errorCode = 65561;
                            break;

                        case 177:
                            errorCode = 65651;
                            break;
                        case 113:
                            errorCode = 65694;
                            break;
                        default:
                            errorCode = 65666;
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Same code as the switch default, so callers cannot tell an unexpected exception
                // from an unlisted status.
                errorCode = 65666;
                LogTimber.tag(TAG).wtf(e, "exception occurred. ");
            }
        }

        // Reached with 0 when the protocol version and sync key show provisioning is not needed.
        return errorCode;
    }
}
