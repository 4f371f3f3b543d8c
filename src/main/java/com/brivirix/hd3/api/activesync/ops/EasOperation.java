/*
 * Serves as the shared base for sync operations against a server. It keeps the account, its host
 * credentials, the negotiated protocol version, and the repositories and managers taken from one
 * DomainFactory. Before a request runs, getAuth builds a Properties set of connection, credential,
 * device id, proxy, policy key and EWS settings from the HostAuthEntity and account. While a
 * request is in flight, onRequestPrepared and onRequestExecuted record it under mLockObject and
 * arm or clear a CommandAlarm watchdog, and abort, restart and forceStop use that record to abort
 * it or flag the operation stopped. setProtocolInformation turns an OptionResult into account
 * flags, server type, sync interval and device id and writes them back, while sendMessage files a
 * message in the type-4 mailbox and queues a sync.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestPing;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.protocol.command.CommandInterruptStatus;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.consts.ComplianceKey;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.EWSManager;
import com.brivirix.hd3.domain.manager.SyncServiceManager;
import com.brivirix.hd3.domain.manager.UserAgentManager;
import com.brivirix.hd3.domain.model.ComplianceResult;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.OptionResult;
import com.brivirix.hd3.domain.model.ProxyInfo;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.EasCommandRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.restriction.ICompliance;

import java.util.Properties;

/**
 * Acts as the CommandNotifier callbacks (onRequestPrepared, onRequestExecuted, onResponsePrepared)
 * and answers CommandInterruptStatus (isStopped, isInterrupted) for its own requests.
 */
public abstract class EasOperation implements CommandNotifier, CommandInterruptStatus {
    public static final String LOG_TAG = "EasOperation";

    public static final String INIT_SYNC_KEY = "0";

    /**
     * Added to request timeouts above this value when arming the watchdog; shorter timeouts get
     * only 3000 extra, in the same unit as the timeout.
     */
    private static final int WATCHDOG_TIMEOUT_ALLOWANCE = 30000;
    /**
     * Extra margin added only for RequestPing alarms, on top of the normal watchdog allowance.
     */
    private static final long PING_TIMEOUT_ADDITIONAL_ALLOWANCE = 30000;

    /**
     * NONE means not stopped; stop() accepts only ABORT and RESTART and ignores any other value,
     * NONE included.
     */
    public static final int STOPPED_REASON_NONE = 0;
    public static final int STOPPED_REASON_ABORT = 1;
    public static final int STOPPED_REASON_RESTART = 2;

    /**
     * Set to -1 when constructed with a null account; used as the key for the account update and
     * the policy key lookup.
     */
    protected long mAccountId;
    public AccountEntity mAccount;

    // the protocol version we will use
    protected double mProtocolVersion = 0;

    protected final HostAuthEntity mHostAuth;

    // mStopReason: one of STOPPED_REASON_*
    private int mStoppedReason = STOPPED_REASON_NONE;
    /**
     * Set by stop() when nothing is pending, or by onRequestExecuted when a request ended by
     * stopping; clearStatus resets it.
     */
    private boolean mStopped = false;

    /**
     * Cache of the resolved device id; getDeviceId overwrites it from the account on each call
     * whenever mAccount is non-null.
     */
    private String sDeviceId;
    /**
     * Request currently in flight, set in onRequestPrepared and cleared in onRequestExecuted or
     * clearStatus; stop() aborts it when present.
     */
    private NxCommonRequest mPendingRequest;
    protected CommandAlarm mCommandAlarm;
    // Synchronous requests allow interruption of an operation, and this object is used for locking
    private Object mLockObject = new Object();

    protected final HostAuthRepository mHostAuthRepository;
    protected final AccountRepository mAccountRepository;
    protected final MailboxRepository mMailboxRepository;
    protected final MessageRepository mMessageRepository;
    protected final ComplianceManager mComplianceManager;
    protected final EasCommandRepository mEasCommandRepository;
    protected final UserAgentManager mUserAgentManager;
    protected final SyncServiceManager mSyncServiceManager;
    protected final DomainFactory mDomainFactory;
    private boolean mInterrupted;

    /**
     * Pulls every repository and manager from domainFactory once. A null account leaves the id at
     * -1 and the version at 0. An account with no stored version is given "2.5" on the entity
     * itself before that string is parsed to a double.
     */
    protected EasOperation(final AccountEntity account, final HostAuthEntity hostAuth,
            final CommandAlarm commandAlarm, final DomainFactory domainFactory) {
        mHostAuth = hostAuth;
        mCommandAlarm = commandAlarm;
        mAccount = account;
        mDomainFactory = domainFactory;
        mHostAuthRepository = mDomainFactory.getHostAuthRepository();
        mAccountRepository = mDomainFactory.getAccountRepository();
        mMailboxRepository = mDomainFactory.getMailboxRepository();
        mMessageRepository = mDomainFactory.getMessageRepository();
        mComplianceManager = mDomainFactory.getComplianceManager();
        mUserAgentManager = mDomainFactory.getUserAgentManager();
        mEasCommandRepository = mDomainFactory.getEasCommandRepository();
        mSyncServiceManager = mDomainFactory.getSyncServiceManager();

        if (account == null) {
            mAccountId = -1L;
        } else {
            mAccountId = account.getId();

            if (account.getProtocolVersion() == null) {
                account.setProtocolVersion("2.5");
            }

            mProtocolVersion = EASVersion.getProtocolVersionDouble(account.getProtocolVersion());
        }
    }

    /**
     * Looks up the receive HostAuthEntity by the account's getHostAuthKeyRecv, so account must be
     * non-null here.
     */
    public EasOperation(final AccountEntity account, final CommandAlarm commandAlarm, final DomainFactory domainFactory) {
        this(account, domainFactory.getHostAuthRepository().getHostAuthWithId(
                account.getHostAuthKeyRecv()), commandAlarm, domainFactory);
    }

    /**
     * Builds the operation from host credentials alone, with the account taken from
     * createEmptyAccount.
     */
    public EasOperation(final HostAuthEntity hostAuth, final CommandAlarm commandAlarm, final DomainFactory domainFactory) {
        this(domainFactory.getAccountRepository().createEmptyAccount(), hostAuth, commandAlarm, domainFactory);
    }

    /**
     * mProtocolVersion is copied after this(...) so it overrides the value parsed from the
     * account's stored version and keeps the version ops already holds.
     */
    protected EasOperation(final EasOperation ops) {
        this(ops.mAccount, ops.mHostAuth, ops.mCommandAlarm, ops.mDomainFactory);
        mProtocolVersion = ops.mProtocolVersion;
    }

    /**
     * Like the copy constructor but for another account, whose receive host auth is looked up; the
     * protocol version still comes from ops.
     */
    protected EasOperation(final EasOperation ops, final AccountEntity account, final DomainFactory domainFactory) {
        this(account, domainFactory.getHostAuthRepository().getHostAuthWithId(
                account.getHostAuthKeyRecv()), ops.mCommandAlarm, domainFactory);
        mProtocolVersion = ops.mProtocolVersion;
    }

    /**
     * Requests that the current operation be stopped. If a request is pending, it is aborted.
     * Otherwise, we simply flag that we've been stopped.
     * @param reason one of the constants in this class starting with STOPPED_REASON_
     */
    private void stop(int reason) {
        // Don't set an invalid stop reason.
        if (reason < STOPPED_REASON_ABORT || reason > STOPPED_REASON_RESTART) {
            return;
        }

        // Holding the lock keeps the pending-request check and the abort consistent with
        // onRequestPrepared and onRequestExecuted, which set and clear it under the same lock.
        synchronized (mLockObject) {
            final boolean isMidPost = mPendingRequest != null;
            LogTimber.tag(LOG_TAG).v("%s with reason %d", isMidPost ? "Interrupt" : "Stop next", reason);
            mStoppedReason = reason;
            // When a request is pending, mStopped stays false here; onRequestExecuted sets it once
            // the aborted request reports isStop(), keeping the reason recorded here.
            if (isMidPost) {
                mPendingRequest.abort();
            } else {
                mStopped = true;
            }
        }
    }

    /**
     * Boxes the double; it is 0.0 when no account was given and no options result has been
     * applied.
     */
    public Double getProtocolVersion() {
        return mProtocolVersion;
    }

    public AccountEntity getAccount() {
        return mAccount;
    }

    public long getAccountId() {
        return mAccountId;
    }

    public int getStoppedReason() {
        return mStoppedReason;
    }

    public String getHostAddress() {
        return mHostAuth.getAddress();
    }

    @Override
    public boolean isStopped() {
        return mStopped;
    }

    /**
     * Aborts like abort() and also marks the operation interrupted; isInterrupted then returns
     * true, and clearStatus does not reset it.
     */
    public void forceStop() {
        abort();
        mInterrupted = true;
    }

    @Override
    public boolean isInterrupted() {
        return mInterrupted;
    }

    /**
     * Resets the stop flag, reason (back to NONE) and pending-request reference without aborting
     * that request and without taking mLockObject; mInterrupted is left as is.
     */
    public void clearStatus() {
        mStopped = false;
        mPendingRequest = null;
        mStoppedReason = 0;
    }

    public void abort() {
        stop(STOPPED_REASON_ABORT);
    }

    public void restart() {
        stop(STOPPED_REASON_RESTART);
    }

    /**
     * Resolves the device id in order: the account's non-empty id, then the repository default,
     * then "0". Example: an account id of "" counts as empty, so with no stored default the result
     * is "0".
     */
    protected String getDeviceId() {

        if (mAccount != null) {
            sDeviceId =
                    (TextUtils.isEmpty(mAccount.getDeviceId()) ? null : mAccount.getDeviceId());
        }

        if (sDeviceId == null) {
            sDeviceId = mAccountRepository.getDefaultDeviceId();

            // if the value is STILL null, then use the device id "0"
            if (sDeviceId == null) {
                LogTimber.tag(LOG_TAG).e("Could not get device id, defaulting to '0'");
                sDeviceId = "0";
            }
        }
        return sDeviceId;
    }

    /**
     * True only when the bundle holds a nested compliance bundle containing the COMPLIANCE_SET
     * key; the key's value is not read. A null bundle, a missing nested bundle or a missing key
     * all give false.
     */
    public static boolean isCompliance(Bundle optionResult) {
        if (optionResult == null) {
            return false;
        }
        Bundle compliance = optionResult.getBundle(GeneralKey.COMPLIANCE_BUNDLE_KEY.toString());
        if (compliance != null) {
            final boolean hasCompliance = compliance.containsKey(ComplianceKey.COMPLIANCE_SET.toString());
            if (hasCompliance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the parsed version, then takes one of two paths. With a real account (id not -1) and
     * a non-empty version, it derives flags, server type, device id and sync interval and writes
     * them in one updateAccount call. With a -1 account and a positive accountId, it loads that
     * stored account and refreshes only its EWS extras and extra flags. Otherwise only
     * mProtocolVersion changes; mAccount must be non-null.
     */
    public final void setProtocolInformation(long accountId, OptionResult optionResult,
            HostAuthEntity hostAuth,
            String temporaryDeviceId) {
        String protocolVersion = optionResult.getProtocolVersion();
        mProtocolVersion = EASVersion.getProtocolVersionDouble(protocolVersion);
        LogTimber.tag(LOG_TAG).i("Protocol version: %s AccountId %d", protocolVersion,
                mAccount.getId());

        if (mAccount.getId() != -1 && !TextUtils.isEmpty(protocolVersion)) {
            // Current stored flags; getAccountSupportedFlag ORs new bits onto them, so bits
            // already set survive, except 0x80.
            int oldFlags = mAccountRepository.getAccountFlags(accountId);

            String serverType = detectServerType(optionResult.getExtraData(), hostAuth.getAddress());
            // The detected type is stored on the entity only when it has none, but the freshly
            // detected value is what updateAccount writes.
            if (TextUtils.isEmpty(mAccount.getServerType())) {
                mAccount.setServerType(serverType);
            }

            // The device id may only be replaced when compliance allows it.
            if (mComplianceManager.getCanChangeDeviceId()) {
                // An empty temporary id keeps the account's current device id.
                String saveDeviceId = TextUtils.isEmpty(temporaryDeviceId) ? mAccount.getDeviceId() : temporaryDeviceId;
                mAccount.setDeviceId(saveDeviceId);
            }

            LogTimber.tag(LOG_TAG).i("Device Id: " + mAccount.getDeviceId());

            int newFlags = getAccountSupportedFlag(optionResult, oldFlags, serverType);
            LogTimber.tag(LOG_TAG).i("AccountEntity Flag: old[%d], new[%d]",oldFlags ,newFlags);

            if(oldFlags != newFlags)
                oldFlags = newFlags;

            // Example: with bit 0x2000 set (usePing not reported as "T") and a stored interval of
            // -2, the written interval is 5; any other stored interval is written unchanged.
            int syncInterval = mAccount.getSyncInterval();
            if ((newFlags & 0x2000) != 0) {
                if (mAccount.getSyncInterval() == -2) {
                    syncInterval = 5;
                    LogTimber.tag(LOG_TAG).i("AccountEntity: Change Default Sync Interval");
                }
            }

            // On this path extra flag bit 1 can only be added, never cleared; the branch below
            // both sets and clears it.
            int flags = mAccount.getExtraFlags();
            if (mAccount.isOffice365Server(hostAuth)) {
                // Checking onedrive api support only at office 365 account.
                Boolean supportOneDrive = mAccountRepository.checkOneDriveSupport(mAccount);
                if (supportOneDrive != null && supportOneDrive) {
                    flags |= 1;
                }
            }

            // Write back the protocol version, flags, extra flags and device id
            mAccountRepository.updateAccount(mAccountId, oldFlags, flags, syncInterval, serverType,
                    mAccount.getDeviceId(), protocolVersion);
            LogTimber.tag(LOG_TAG).i("Protocol version and flag updated.");
        } else if (mAccount.getId() == -1L && accountId > 0L) {
            AccountEntity account = mAccountRepository.getAccount(accountId);
            if (account != null) {

                // EWS extras are refreshed only when bit 0x10 of the stored flags is clear; the
                // compliance passed on is null when the options carried no compliance result.
                if ((account.getFlags() & 0x10) == 0) {
                    final EWSManager ewsManager = mDomainFactory.getEWSManager();
                    final ComplianceResult complianceResult = optionResult.getComplianceResult();
                    final ICompliance compliance = complianceResult != null ? complianceResult.getCompliance() : null;

                    ewsManager.updateAccountExtraIfNeed(account, mProtocolVersion, hostAuth, compliance);
                }

                if (account.isOffice365Server(hostAuth)) {
                    // Checking onedrive api support only at office 365 account.
                    Boolean supportOneDrive = mAccountRepository.checkOneDriveSupport(account);

                    // Example: extra flags 6 with support reported true give 7; with support false
                    // or null, 7 gives 6.
                    int flags = account.getExtraFlags();
                    if (supportOneDrive != null && supportOneDrive) {
                        flags |= 1;
                    } else {
                        flags &= ~1;
                    }
                    LogTimber.tag(LOG_TAG, accountId).i("Supported onedrive : %b [extraFlags:%d]", supportOneDrive, flags);
                    // Write back the extraFlags
                    mAccountRepository.updateExtraFlags(account, flags);
                }
            }
        }
    }

    /**
     * Writes deviceId to the stored account; skipped when the id is -1 or the device id is empty.
     */
    public final void updateExtraInformationIfNeed(final long accountId, final String deviceId) {

        if (accountId == -1L || TextUtils.isEmpty(deviceId)) {
            return;
        }

        mAccountRepository.updateDeviceId(accountId, deviceId);
        LogTimber.tag(LOG_TAG, accountId).v("DeviceId updated. %s", deviceId);
    }

    /**
     * Derives the server type string from the options extra data and the host address through
     * ServerType.getTypeData.
     */
    public String detectServerType(String options, String hostAddress) {
        ServerType.ExtraData serverType = ServerType.getTypeData(options, hostAddress);
        return serverType.getType();
    }

    /**
     * Starts from accountFlag and ORs in capability bits; only 0x80 can be removed. Example:
     * accountFlag 0, usePing "F", version 14.1, no folder ops or find, and a server type passing
     * the SMS check and matching neither exclusion gives 0x2000 | 0x800 | 0x5000 | 0x80 = 0x7880.
     */
    private final int getAccountSupportedFlag(OptionResult optionResult, int accountFlag,
            String serverType) {
        String protocolVersion = optionResult.getProtocolVersion();
        String usePing = optionResult.getUsePing();
        String useFolderOps = optionResult.getUseFolderOps();
        String useFind = optionResult.getUseFind();
        double version = EASVersion.getProtocolVersionDouble(protocolVersion);
        int flag = accountFlag;

        if (!"T".equals(usePing)) {
            flag |= 0x2000;
        }

        if ("T".equals(useFolderOps)) {
            flag |= 0x80000;
        }

        if (version >= 16.1
                && "T".equals(useFind)
                && ServerType.isGenuineExchange(serverType)) {
            flag |= 0x200000;
        }

        // 0x800 is set regardless of version or server type.
        flag |= 0x800;
        // Protocol 12.0 or later
        if (version >= 12.0) {
            flag |= 0x5000;
        }
        // 0x80 is added for 12.0 or later, then removed for server types matched by either check
        // below, even if accountFlag already had it.
        if (version >= 12.0) {
            flag |= 0x80;
        }

        if (ServerType.isIBMNotesTraveler(serverType)) {
            flag &= ~0x80;
        }

        if (ServerType.isOldZimbra(serverType, version)) {
            flag &= ~0x80;
        }

        if (!ServerType.isSMSSupported(serverType)) {
            flag |= 0x800000;
        }

        // 0x2000000 is added only when restriction support is on and the options produced a
        // compliance object.
        if (mComplianceManager.getSupportRestriction()) {
            final ComplianceResult complianceResult = optionResult.getComplianceResult();
            if (complianceResult != null) {
                if (complianceResult.getCompliance() != null) {
                    flag |= 0x2000000;
                }
            }
        }
        return flag;
    }

    /**
     * Builds on getAuth(usePolicyKey): a non-null plainTextQuery replaces the account's
     * UsePlainQueryOnly value, and a non-empty deviceId replaces DeviceId only when restriction
     * support is on.
     */
    public Properties getAuth(boolean usePolicyKey, Boolean plainTextQuery, String deviceId) {
        Properties props = getAuth(usePolicyKey);
        if (plainTextQuery != null) {
            props.setProperty("UsePlainQueryOnly", plainTextQuery ? "T" : "F");
        }

        if (mComplianceManager.getSupportRestriction() && !TextUtils.isEmpty(deviceId)) {
            props.setProperty("DeviceId", deviceId);
        }
        return props;
    }

    public Properties getAuth(boolean usePolicyKey) {
        return getAuth(usePolicyKey, mHostAuth);
    }

    /**
     * A null hostAuth falls back to mHostAuth, and null text fields become empty strings. Port,
     * DeviceType, UserAgentExtra and IP are omitted when zero or empty. mAccount must be non-null,
     * because AccountId and the NxEWS account fields read it without a check.
     */
    public Properties getAuth(boolean usePolicyKey, HostAuthEntity hostAuth) {
        // Resolved first so the same id is sent as DeviceId and copied back onto the account
        // further down.
        sDeviceId = getDeviceId();

        if (hostAuth == null) {
            hostAuth = mHostAuth;
        }

        Properties properties = new Properties();

        properties.setProperty("User", hostAuth.getLoginId() == null ? "" : hostAuth.getLoginId());
        properties.setProperty("Password", hostAuth.getPassword() == null ? "" : hostAuth.getPassword().toInsecureString());
        properties.setProperty("Host", hostAuth.getAddress() == null ? "" : hostAuth.getAddress());
        properties.setProperty("ClientCertAlias", hostAuth.getClientCertAlias() == null ? "" : hostAuth.getClientCertAlias());
        properties.setProperty("HostAuthId", String.valueOf(hostAuth.getId()));

        if (hostAuth.getPort() != 0) {
            properties.setProperty("Port", String.valueOf(hostAuth.getPort()));
        }
        if (!TextUtils.isEmpty(hostAuth.getDeviceType())) {
            properties.setProperty("DeviceType", hostAuth.getDeviceType());
        }

        // An empty host user agent falls back to the UserAgentManager default; the same rule fills
        // NxUserAgent below.
        if (TextUtils.isEmpty(hostAuth.getUserAgent())) {
            properties.setProperty("UserAgent", mUserAgentManager.getDefaultUserAgent());
        } else {
            properties.setProperty("UserAgent", hostAuth.getUserAgent());
        }
        if (!TextUtils.isEmpty(hostAuth.getUserAgentExtra())) {
            properties.setProperty("UserAgentExtra", hostAuth.getUserAgentExtra());
        }

        if (!TextUtils.isEmpty(hostAuth.getIp())) {
            properties.setProperty("IP", hostAuth.getIp());
        }

        if (mAccount != null) {
            String serverType = "";
            if (!TextUtils.isEmpty(mAccount.getServerType())) {
                serverType = mAccount.getServerType();
            }
            properties.setProperty("ServerType", serverType);
            properties.setProperty("UsePlainQueryOnly", mAccount.getUsePlainQuery() ? "T" : "F");
            properties.setProperty("useHexFormatDeviceId", mAccount.getUseHexFormatDeviceId() ? "T" : "F");
        }

        properties.setProperty("DeviceId", sDeviceId);

        if (mAccount != null) {
            // Keep the account's device id in line with the one being sent
            mAccount.setDeviceId(sDeviceId);
        }

        boolean ssl = hostAuth.shouldUseSsl();
        boolean trustSsl = hostAuth.shouldTrustAllServerCerts();
        boolean useSni = hostAuth.shouldUseSNI();

        // The version is written as a double's string, so 12.0 gives "12.0" and 2.5 gives "2.5".
        properties.setProperty("MS-ASProtocolVersion", String.valueOf(mProtocolVersion));
        properties.setProperty("UseSSL", ssl ? "T" : "F");
        properties.setProperty("UseTrustSSL", trustSsl ? "T" : "F");
        properties.setProperty("useSNI", useSni ? "T" : "F");
        properties.setProperty("authScheme", TextUtils.isEmpty(hostAuth.getType()) ? "" : hostAuth.getType());
        properties.setProperty("authExtra1", TextUtils.isEmpty(hostAuth.getExtra1()) ? "" : hostAuth.getExtra1().toInsecureString());
        properties.setProperty("authExtra2", TextUtils.isEmpty(hostAuth.getExtra2()) ? "" : hostAuth.getExtra2().toInsecureString());

        properties.setProperty("AccountId", String.valueOf(mAccount.getId()));

        // If we have proxy information in HostAuth, set the proxy information
        // in the properties
        ProxyInfo proxyInfo = ProxyInfo.createProxy(hostAuth.getProxyInfo());
        // The same proxy host and port go under both the plain and the NxEWS keys; with
        // ProxyInfo.NONE no proxy key is set.
        if (proxyInfo != ProxyInfo.NONE) {
            properties.setProperty("UseProxy", "T");
            properties.setProperty("ProxyHostPort", String.valueOf(proxyInfo.getPort()));
            properties.setProperty("ProxyHostUrl", proxyInfo.getHost());
            properties.setProperty("NxEWSProxyHostPort", String.valueOf(proxyInfo.getPort()));
            properties.setProperty("NxEWSProxyHostUrl", proxyInfo.getHost());
        }

        // An empty or missing stored policy key is sent as "0".
        if (usePolicyKey) {
            String key = mAccountRepository.getSecurityKey(mAccountId);
            properties.setProperty("X-MS-PolicyKey", !TextUtils.isEmpty(key) ? key : "0");
        }

        // NxEWSxxx properties are for the EWS API
        properties.setProperty("NxEWSUrl", mAccount.getEwsUrl() == null ? "" : mAccount.getEwsUrl());
        properties.setProperty("NxTrustAll", mAccount.getEwsUseTrustAll() ? "true" : "false");
        properties.setProperty("NxEWSServerBuildNumber", mAccount.getExchangeBuildNumber() == null ? "" : mAccount.getExchangeBuildNumber());
        properties.setProperty("NxEWSAccountId", String.valueOf(mAccount.getId()));
        // A null login id is sent as an empty string.
        properties.setProperty("NxEWSLoginId", hostAuth.getLoginId() == null ? "" : hostAuth.getLoginId());
        properties.setProperty("NxEWSHostAuthId", String.valueOf(hostAuth.getId()));
        properties.setProperty("NxEWSPassword", hostAuth.getPassword() == null ? "" : hostAuth.getPassword().toInsecureString());
        properties.setProperty("NxEWSAuthScheme", TextUtils.isEmpty(hostAuth.getType()) ? "" : hostAuth.getType());
        properties.setProperty("NxEWSAuthExtra1", TextUtils.isEmpty(hostAuth.getExtra1()) ? "" : hostAuth.getExtra1().toInsecureString());
        properties.setProperty("NxEWSAuthExtra2", TextUtils.isEmpty(hostAuth.getExtra2()) ? "" : hostAuth.getExtra2().toInsecureString());
        properties.setProperty("NxEWSClientCertAlias", TextUtils.isEmpty(hostAuth.getClientCertAlias()) ? "" : hostAuth.getClientCertAlias());
        if (TextUtils.isEmpty(hostAuth.getUserAgent())) {
            properties.setProperty("NxUserAgent", mUserAgentManager.getDefaultUserAgent());
        } else {
            properties.setProperty("NxUserAgent", hostAuth.getUserAgent());
        }
        return properties;
    }

    // Tracks the pending request and arms the watchdog alarm for it
    @Override
    public void onRequestPrepared(NxCommonRequest request, int timeout) {
        long totalTimeout;
        synchronized (mLockObject) {
            mPendingRequest = request;
            // Example: timeout 60000 gives 90000, and for a RequestPing an alarm at 120000;
            // timeout 20000 gives 23000. A timeout of -1 gives 2999, so other requests get no
            // alarm while a ping still gets one at 32999.
            if (timeout > WATCHDOG_TIMEOUT_ALLOWANCE) {
                totalTimeout = timeout + WATCHDOG_TIMEOUT_ALLOWANCE;
            } else {
                totalTimeout = timeout + 3000;
            }
        }

        long expires = totalTimeout;
        // The current time serves as the alarm id.
        long alarmId = System.currentTimeMillis();

        if (request instanceof RequestPing) {
            if (mCommandAlarm != null) {
                mCommandAlarm.setAlarm(alarmId, request, expires + PING_TIMEOUT_ADDITIONAL_ALLOWANCE);
            }
        } else if (-1 != timeout && mCommandAlarm != null) {
            mCommandAlarm.setAlarm(alarmId, request, expires);
        }
    }

    // Clears the pending request and its watchdog alarm
    @Override
    public void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int timeout) {

        // A request that ended because it was stopped marks the operation as stopped. A reason
        // set earlier by stop() is kept; otherwise ABORT is recorded.
        if (request != null) {
            if (request.isStop()) {
                if (mStoppedReason == STOPPED_REASON_NONE) {
                    mStoppedReason = STOPPED_REASON_ABORT;
                }
                mStopped = true;
            }
        }
        // Cleared under the lock so a concurrent stop() sees either the live request or none.
        synchronized (mLockObject) {
            mPendingRequest = null;
        }
        if (mCommandAlarm != null) {
            mCommandAlarm.clearAlarm(request);
        }
    }

    /**
     * Empty and final, so subclasses cannot hook response preparation here.
     */
    @Override
    public final void onResponsePrepared(NxCommonRequest request, NxCommonResponse response) {
    }

    /**
     * The mailbox lookup uses mAccount's id, while creation, message keys and the queued command
     * use the account argument. The message is saved before the command is enqueued and
     * syncPending is called, so it is stored by the time the sync is queued.
     */
    public void sendMessage(final AccountEntity account, final MessageEntity msg) {

        long mailboxId = mMailboxRepository.findMailboxOfType(mAccount.getId(), 4);
        if (mailboxId == -1L) {
            LogTimber.tag(LOG_TAG).v("No outbox for account %d, creating it", account.getId());
            // A missing mailbox (-1) is created and saved first, and its id is read only after the
            // save.
            MailboxEntity outbox = mMailboxRepository.newSystemMailbox(account.getId(), 4);
            mMailboxRepository.save(outbox);
            mailboxId = outbox.getId();
        }
        msg.setMailboxKey(mailboxId);
        msg.setAccountKey(account.getId());

        mMessageRepository.save(msg);

        LogTimber.tag(LOG_TAG).d("send message requested. outbox id = %d", mailboxId);

        mEasCommandRepository.enqueue(mailboxId, account, 4, "SYNC_FROM_USER");
        mSyncServiceManager.syncPending(account);
    }

    public DomainFactory getDomainFactory() {
        return mDomainFactory;
    }

    /**
     * Delegates to the alarm, so mCommandAlarm must be non-null here, unlike the null-checked uses
     * in the request callbacks.
     */
    public boolean isUrgencyStop() {
        return mCommandAlarm.isUrgencyStop();
    }
}
