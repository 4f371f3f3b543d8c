/*
 * Probes m.hotmail.com with one ActiveSync OPTIONS request built on a template HostAuthEntity.
 * Status 0 gives a code-0 result with that host auth; any other status gives code 65637 with none.
 * The flow matches the Office 365 finder apart from the host and the account id passed to the
 * request.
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

public class EasOutlookAccountFinder extends EasAccountFinder {
    private EasOperation mOps;
    private IAutodiscoverMethod mAutodiscoverMethod;
    private Context mContext;
    private final HostAuthRepository mHostAuthRepository;
    private final DomainFactory mDomainFactory;

    public EasOutlookAccountFinder(Context context, EasOperation ops, IAutodiscoverMethod autodiscoverMethod, DomainFactory domainFactory) {
        mOps = ops;
        mContext = context;
        mAutodiscoverMethod = autodiscoverMethod;
        mHostAuthRepository = domainFactory.getHostAuthRepository();
        mDomainFactory = domainFactory;
    }

    @Override
    public AutoDiscoverItemResult search() {
        String name = mAutodiscoverMethod.getServerTypeName();
        LogTimber.tag(TAG).i("Try to find [%s] account...", name);
        HostAuthEntity hostAuth = getHostAuthTemplate();
        // The validator gets the template and a null third argument. The OPTIONS call that follows
        // passes -1 as the account id instead of mOps.getAccountId(), which the other finders
        // pass, so search never reads the stored operation.
        EasValidate easOption = new EasValidate(mContext, hostAuth, null, mDomainFactory);
        AutoDiscoverItemResult result;

        // Only an options command.
        OptionResult optionResult = easOption.doOptions(-1L);
        int errorCode = optionResult.getStatusCode();
        // Status 0 is the only value treated as found; every other status, whatever its cause,
        // maps to the single code 65637.
        if (errorCode == 0) {
            // found.
            result = new AutoDiscoverItemResult(0);
            result.setHostAuth(hostAuth);
            LogTimber.tag(TAG).i("[%s] account found", name);
        } else {
            // Not found.
            result = new AutoDiscoverItemResult(65637);
            LogTimber.tag(TAG).i("[%s] account NOT found", name);
        }

        LogTimber.tag(TAG).i("Try to find [%s] account... finished", name);

        return result;
    }

    /**
     * Fixed settings for this host: port 443, protocol eas, flags 5, and the login id from the
     * email address. Modern authentication stores an empty password, type Bearer and the token in
     * extra2. Otherwise the password is copied, with an empty type and an empty extra2.
     */
    private HostAuthEntity getHostAuthTemplate() {
        HostAuthEntity hostAuth = mHostAuthRepository.createEmptyHostAuth();
        hostAuth.setAddress("m.hotmail.com");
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
}
