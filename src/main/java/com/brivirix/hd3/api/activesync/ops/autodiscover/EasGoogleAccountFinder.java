/*
 * Probes the m.google.com ActiveSync host with the user's credentials in two steps: an OPTIONS
 * request, then a folder hierarchy check. One HostAuthEntity template is built first, and one
 * EasValidate wrapping it serves both steps. The template is returned in a code-0 result only when
 * both steps succeed; otherwise the result carries code 65637 and no host auth.
 */
package com.brivirix.hd3.api.activesync.ops.autodiscover;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.api.activesync.ops.EasValidate;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.MessagingException;
import com.brivirix.hd3.domain.model.AutoDiscoverItemResult;
import com.brivirix.hd3.domain.model.IAutodiscoverMethod;
import com.brivirix.hd3.domain.model.OptionResult;
import com.brivirix.hd3.domain.model.ValidateResult;
import com.brivirix.hd3.domain.platform.cypher.SecureStringKt;
import com.brivirix.hd3.domain.repository.HostAuthRepository;

public class EasGoogleAccountFinder extends EasAccountFinder {
    private final Context mContext;
    private EasOperation mOps;
    private IAutodiscoverMethod mAutodiscoverMethod;
    private final DomainFactory mDomainFactory;
    private final HostAuthRepository mHostAuthRepository;

    public EasGoogleAccountFinder(Context context, EasOperation ops, IAutodiscoverMethod autodiscoverMethod, DomainFactory domainFactory) {
        mOps = ops;
        mContext = context;
        mDomainFactory = domainFactory;
        mAutodiscoverMethod = autodiscoverMethod;
        mHostAuthRepository = domainFactory.getHostAuthRepository();
    }

    @Override
    public AutoDiscoverItemResult search() {
        String name = mAutodiscoverMethod.getServerTypeName();
        LogTimber.tag(TAG).i("Try to find [%s] account...", name);
        HostAuthEntity hostAuth = getHostAuthTemplate();
        EasValidate easValidate = new EasValidate(mContext, hostAuth, null, mDomainFactory);
        AutoDiscoverItemResult result;

        // Step 1. run options command.
        {
            OptionResult optionResult = easValidate.doOptions(mOps.getAccountId());
            // A missing redirect-disabled flag in the OPTIONS reply counts as false, and that
            // value is handed on to the folder hierarchy check.
            boolean redirectionDisabled = optionResult.getRedirectDisabled() == null ? false
                    : optionResult.getRedirectDisabled().booleanValue();
            int errorCode = optionResult.getStatusCode();

            // A nonzero OPTIONS status skips the folder sync entirely and yields the same code
            // 65637 as a failed folder sync.
            if (errorCode == 0) {
                // Step 2. run folder sync command.
                if (tryFolderSync(easValidate, redirectionDisabled)) {
                    // found.
                    result = new AutoDiscoverItemResult(0);
                    result.setHostAuth(hostAuth);
                    LogTimber.tag(TAG).i("[%s] account found", name);
                } else {
                    // Not found.
                    result = new AutoDiscoverItemResult(65637);
                    LogTimber.tag(TAG).i("[%s] account NOT found", name);
                }
            } else {
                // Not found.
                result = new AutoDiscoverItemResult(65637);
                LogTimber.tag(TAG).i("[%s] account NOT found", name);
            }
        }

        LogTimber.tag(TAG).i("Try to find [%s] account... finished", name);

        return result;
    }

    /**
     * Builds the connection settings: port 443, protocol eas, flags 5, and the login id taken from
     * the email address. With modern authentication the password is empty, the type is Bearer and
     * the token goes into extra2. Otherwise the supplied password is used, with an empty type and
     * an empty extra2.
     */
    private HostAuthEntity getHostAuthTemplate() {
        HostAuthEntity hostAuth = mHostAuthRepository.createEmptyHostAuth();
        hostAuth.setAddress("m.google.com");
        hostAuth.setLoginId(mAutodiscoverMethod.getEmailAddress());
        hostAuth.setPort(443);
        hostAuth.setProtocol("eas");
        hostAuth.setFlags(5);
        if (mAutodiscoverMethod.isModernAuthentication()) {
            hostAuth.setPassword(SecureStringKt.toSecureString(""));
            hostAuth.setType("Bearer");
            hostAuth.setExtra2(mAutodiscoverMethod.getModernAuthToken());
        } else {
            hostAuth.setPassword(mAutodiscoverMethod.getPassword());
            hostAuth.setType("");
            hostAuth.setExtra2(SecureStringKt.toSecureString(""));
        }
        return hostAuth;
    }


    /**
     * Returns true when the folder hierarchy check completes, or when it fails with exception type
     * 65668, which is logged as an ignorable policy error. Any other MessagingException is logged
     * and returns false. The ValidateResult it fills is discarded.
     */
    private boolean tryFolderSync(EasValidate easValidate, boolean redirectionDisabled) {
        ValidateResult bundle = new ValidateResult();
        try {
            easValidate.checkValidateFolderHierarchy("0", null, bundle, null, redirectionDisabled);
        } catch (MessagingException e) {
            if (e.getExceptionType() == 65668) {
                LogTimber.tag(TAG).i( "Policy error. (ignorable)");
            } else {
                LogTimber.tag(TAG).i("Exception:" + e.getMessage());
                return false;
            }
        }
        return true;
    }
}
