package com.brivirix.hd3.example;

import com.brivirix.hd3.api.activesync.job.JobSyncProxy;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.model.EASVersion;

/**
 * The account's sync settings as JobSync's Configure asks for them: HTML unless the policy
 * forbids it, no time filter, bodies truncated at the account's size code, the account's
 * protocol version and message format.
 */
public class MailSyncConfigure implements JobSyncProxy.ConfigureCallBack {

    private final AccountEntity mAccount;

    public MailSyncConfigure(AccountEntity account) {
        mAccount = account;
    }

    @Override
    public boolean getAllowHtmlEmail(boolean policyRuntime, boolean forceHtml) {
        return !policyRuntime && (forceHtml || mAccount.getUserAllowHtmlEmail());
    }

    @Override
    public int getEmailFilter(int filterPolicy) {
        return filterPolicy;
    }

    @Override
    public int getBodyTruncateSize() {
        return mAccount.getBodyTruncationSize();
    }

    @Override
    public int getCalendarFilter(int filterPolicy) {
        return filterPolicy;
    }

    @Override
    public double getProtocolVersion() {
        return EASVersion.getProtocolVersionDouble(mAccount.getProtocolVersion());
    }

    @Override
    public int getMessageFormat() {
        return mAccount.getMessageFormat();
    }

    @Override
    public int getBodyType(int bodyType) {
        return bodyType;
    }
}
