/*
 * Probes outlook.office365.com with a single ActiveSync OPTIONS request built on a template
 * HostAuthEntity. Status 0 gives a code-0 result carrying that template as its host auth; any
 * other status gives code 65637 with no host auth. Unlike the Google finder, no folder sync is
 * attempted.
 */
package com.brivirix.hd3.api.activesync.ops.autodiscover;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.api.activesync.ops.EasValidate;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.model.AutoDiscoverItemResult;
import com.brivirix.hd3.domain.model.IAutodiscoverMethod;
import com.brivirix.hd3.domain.model.OptionResult;
import com.brivirix.hd3.domain.platform.cypher.SecureStringKt;
import com.brivirix.hd3.domain.repository.HostAuthRepository;

public class EasOffice365AccountFinder extends EasAccountFinder {
    private final Context mContext;
    private EasOperation mOps;
    private IAutodiscoverMethod mAutodiscoverMethod;
    private final DomainFactory mDomainFactory;
    private final HostAuthRepository mHostAuthRepository;

    public EasOffice365AccountFinder(Context context, EasOperation ops, IAutodiscoverMethod autodiscoverMethod, DomainFactory domainFactory) {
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
        EasValidate easOption = new EasValidate(mContext, hostAuth, null, mDomainFactory);
        AutoDiscoverItemResult result;

        // Only an options command.
        OptionResult optionResult = easOption.doOptions(mOps.getAccountId());
        // Only the reply's status code decides the outcome; other OptionResult fields, such as the
        // redirect flag the Google finder reads, are ignored here.
        int errorCode = optionResult.getStatusCode();
        if (errorCode == 0) {
            // found.
            result = new AutoDiscoverItemResult(0);
            // The template is attached only on success, so a failed result from this finder never
            // carries host settings.
            result.setHostAuth(hostAuth);
            LogTimber.tag(TAG).i("[%s] account found", name);
        } else {
            // Not found.
            result = new AutoDiscoverItemResult(65637);

            LogTimber.tag(TAG).i("[%s] account NOT found", name);
        }

        LogTimber.tag(TAG).i("Try to find [%s] account... done", name);
        LogTimber.tag(TAG).i("Try to find [%s] account... finished", name);

        return result;
    }

    /**
     * Port 443, protocol eas, flags 5 and the login id from the email address, as in the other
     * templates. The modern-authentication branch also sets extra1 to the literal extra1-default,
     * next to the Bearer type and the token in extra2. The password branch leaves extra1 as
     * createEmptyHostAuth made it.
     */
    private HostAuthEntity getHostAuthTemplate() {
        HostAuthEntity hostAuth = mHostAuthRepository.createEmptyHostAuth();
        hostAuth.setAddress("outlook.office365.com");
        hostAuth.setLoginId(mAutodiscoverMethod.getEmailAddress());
        hostAuth.setPort(443);
        hostAuth.setProtocol("eas");
        hostAuth.setFlags(5);

        if (mAutodiscoverMethod.isModernAuthentication()) {
            hostAuth.setPassword(SecureStringKt.toSecureString(""));
            hostAuth.setType("Bearer");
            hostAuth.setExtra1(SecureStringKt.toSecureString("extra1-default"));
            hostAuth.setExtra2(mAutodiscoverMethod.getModernAuthToken());
        } else {
            hostAuth.setPassword(mAutodiscoverMethod.getPassword());
            hostAuth.setType("");
            hostAuth.setExtra2(SecureStringKt.toSecureString(""));
        }

        return hostAuth;
    }
}
