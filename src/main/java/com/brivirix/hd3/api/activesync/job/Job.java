/*
 * Runs one Exchange ActiveSync command for an account and returns the status code that the
 * subclass's handleResponse derives from the reply. run builds the command with makeupEASCommand
 * and stores it in mCommand. runInternal then sends it and recovers from failures. A provisioning
 * policy error adopts a newer stored policy key or provisions again, then rebuilds and resends
 * once. A redirect saves the new host, an HTTP 401 on an OAuth account forces a token refresh and
 * resends, and other errors may be resent once through retryExecute. Managers and repositories are
 * taken from the DomainFactory once and shared with subclasses.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ServerMigrationChecker;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.exception.CanceledRequestException;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.exception.ProvisionException;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.CrashReportManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.manager.UserAgentManager;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.PolicyRepository;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * Subclasses supply command building, response handling and element parsing. The hooks
 * isIgnorePolicy, isIgnoreSecurityHold and isPolicyThrow all default to false and choose how a
 * provisioning policy error is handled.
 */
public abstract class Job implements JobExecutor {

    private static final String TAG = Job.class.getSimpleName();
    protected final FileManager mFileManager;
    protected final AccountRepository mAccountRepository;
    /**
     * Although the field is named as a repository, it holds the ComplianceManager, which decides
     * whether URL redirection is allowed and is passed to ServerMigrationChecker.
     */
    protected final ComplianceManager mRestrictionRepository;
    protected final UserAgentManager mUserAgentManager;
    protected final NetworkManager mNetworkManager;
    protected final HostAuthRepository mHostAuthRepository;
    protected final MailboxRepository mMailboxRepository;
    protected final CrashReportManager mCrashReporterManager;
    protected final PolicyRepository mPolicyRepository;
    protected final DomainFactory mDomainFactory;
    protected final Context mContext;
    /**
     * Holds the command currently in use: run sets it, every resend replaces it through
     * prepareCommand, and abort acts on it.
     */
    protected EASCommandBase<? extends EASRequest, ? extends EASResponse> mCommand;
    protected CommandNotifier mNotifier;
    /**
     * In the code shown, this flag is only written and read through setCancelByUser and
     * getCancelByUser.
     */
    private boolean mCancelByUser;
    /**
     * Starts true, and isTrySyncAtException returns it unchanged, so a job retries once after a
     * general failure unless setTrySyncAtException(false) was called.
     */
    private boolean mRetry;
    /**
     * Becomes true only when retryExecute actually rebuilds and resends, and isRetried reports it.
     */
    private boolean mRetried;

    /**
     * The factory is also kept itself, because provisioning through JobProvision needs it.
     */
    public Job(Context context, DomainFactory domainFactory, CommandNotifier notifier) {
        mContext = context;
        mNotifier = notifier;
        mCancelByUser = false;
        mRetry = true;
        mRetried = false;

        mFileManager = domainFactory.getFileManager();
        mAccountRepository = domainFactory.getAccountRepository();
        mRestrictionRepository = domainFactory.getComplianceManager();
        mUserAgentManager = domainFactory.getUserAgentManager();
        mNetworkManager = domainFactory.getNetworkManager();
        mHostAuthRepository = domainFactory.getHostAuthRepository();
        mMailboxRepository = domainFactory.getMailboxRepository();
        mCrashReporterManager = domainFactory.getCrashReportManager();
        mPolicyRepository = domainFactory.getPolicyRepository();
        mDomainFactory = domainFactory;
    }

    protected final FileManager getFileManager() {
        return mFileManager;
    }

    /**
     * prop carries request headers such as X-MS-PolicyKey and ForceRefreshToken. runInternal edits
     * these before a rebuild, so the rebuilt command picks up the new values.
     */
    protected abstract EASCommandBase<EASRequest, EASResponse> makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException;

    /**
     * The int returned here becomes the result of runInternal and run on the success path.
     */
    protected abstract int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException;

    public abstract int parseElement(TopLevelElement element) throws EASResponseException;

    /**
     * Every resend goes through this hook rather than calling makeupEASCommand directly. The
     * default simply delegates, so a rebuild reads whatever runInternal has just written into
     * prop.
     */
    protected EASCommandBase<EASRequest, EASResponse> prepareCommand(Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {
        return makeupEASCommand(prop);
    }

    /**
     * When true, a policy error runs a fresh JobProvision and acknowledges it, instead of
     * comparing stored policy keys under the class lock.
     */
    protected boolean isIgnorePolicy() {
        return false;
    }

    /**
     * Sends mCommand, which must already be set by run. It returns the handled status, or 0 after
     * a redirect that was followed. Any Exception escaping the inner handlers, including
     * CanceledRequestException and failures of a resend, reaches the outer catch and leaves as
     * EasCommonException.
     */
    protected int runInternal(AccountEntity account, Properties prop)
            throws EasCommonException {
        int statusCode = 0;
        EASRequest request = null;
        EASResponse response = null;
        // -1 is used only as the log tag id when no account is given.
        long accountId = (account != null ? account.getId() : -1);
        try {
            assert (mCommand != null);

            try {
                request = mCommand.getRequest();
                response = mCommand.sendCommand(null, mNotifier);
                statusCode = handleResponse(request, response);
            }
            catch (final ProvisionPolicyException e) {
                // A subclass that returns true gets the policy error rethrown unhandled, and the
                // outer catch then wraps it.
                if (isPolicyThrow()) {
                    throw e;
                }

                if (false == isIgnorePolicy()) {
                    // The account is needed to reload its stored record and compare policy keys.
                    if (account == null) {
                        throw new EASClientException("account must is not null");
                    }

                    // Jobs that hit a policy error take turns here. A job that waited can find
                    // that the stored key already differs from its own copy, and it then adopts
                    // that key instead of provisioning again.
                    synchronized (Job.class) {
                        AccountEntity newAccount = mAccountRepository.getAccount(account.getId());

                        if (newAccount == null) {
                            throw new ProvisionException("Provision failed..."
                                    + statusCode, e);
                        }

                        // getPolicyKey turns a null account or an empty key into "0", so a key
                        // missing on both sides counts as unchanged.
                        String oldSecurityKey = getPolicyKey(account);
                        String newSecurityKey = getPolicyKey(newAccount);

                        if (false == TextUtils.equals(oldSecurityKey, newSecurityKey)) {
                            // The stored key changed, but to "0", meaning the record has no usable
                            // key, so the job fails instead of sending it.
                            if (newSecurityKey.equals("0")) {
                                throw new ProvisionException("Provision failed..."
                                        + statusCode);
                            }

                            // 이때 PolicyKey를 재설정해준다.
                            account.setSecuritySyncKey(newAccount.getSecuritySyncKey());
                            account.setPolicyKey(newAccount.getPolicyKey());
                            // The rebuild at the end of this handler reads this header from prop.
                            prop.setProperty("X-MS-PolicyKey", getPolicyKey(account));
                        } else {
                            // 0x20: security hold flag
                            LogTimber.tag(TAG, accountId).w("security flags = "
                                    + (newAccount.getFlags() & 0x20)
                                    + ", securityKey=" + newAccount.getSecuritySyncKey());

                            // Example: flags 0x21 & 0x20 gives 0x20, which is nonzero, so
                            // provisioning is refused unless isIgnoreSecurityHold returns true.
                            if ((newAccount.getFlags() & 0x20) != 0) {
                                if (isIgnoreSecurityHold() == false) {
                                    throw new ProvisionException("Provision failed(SecurityHold)..."
                                            + statusCode);
                                }
                            }

                            // The keys are unchanged, so this job provisions itself while still
                            // holding the lock.
                            try {
                                boolean bSuccess = JobProvision.tryProvision(mContext, account,
                                        prop, null, mDomainFactory);

                                if (false == bSuccess) {
                                    throw new ProvisionException("Provision failed..."
                                            + statusCode);
                                }

                                // PolicyKey를 재설정한다.
                                if (!TextUtils.isEmpty(account.getSecuritySyncKey())) {
                                    // prop keeps its earlier header if provisioning left the
                                    // account without a key.
                                    prop.setProperty("X-MS-PolicyKey", account.getSecuritySyncKey());
                                }
                            } catch (EASResponseException e1) {
                                int code = e1.getStatusCode();
                                // Status 65655 produces a ProvisionException with the extra true
                                // argument, and every other status produces the plain form.
                                if (code == 65655) {
                                    throw new ProvisionException("Provision failed..."
                                            + e1.getStatusCode(), true);
                                }

                                throw new ProvisionException("Provision failed..."
                                        + e1.getStatusCode());
                            }
                        }
                    }
                } else {
                    // This path provisions without the class lock, and the bundle's STATUS_CODE
                    // must be 0 for the job to continue.
                    JobProvision job = new JobProvision(mContext, prop, mDomainFactory);
                    Bundle bundle = job.run();
                    statusCode = bundle.getInt("STATUS_CODE");
                    if (statusCode != 0) {
                        throw new ProvisionException("Provision failed..."
                                + statusCode);
                    }
                    // The key returned by the acknowledgement becomes the header for the rebuilt
                    // command.
                    String policyKey = job.acknowledgeProvision();
                    prop.setProperty("X-MS-PolicyKey", policyKey);
                }

                // Both provisioning paths end here, so the command is resent exactly once. A
                // second failure is not caught by the sibling handlers; it goes to the outer catch
                // and is wrapped.
                mCommand = prepareCommand(prop);
                assert (mCommand != null);

                request = mCommand.getRequest();
                response = mCommand.sendCommand(null, mNotifier);
                statusCode = handleResponse(request, response);
            }
            catch (final Exceptions.RedirectException e) {
                String redirectHost = e.getRedirectString();

                LogTimber.tag(TAG, accountId).i("RedirectException is occurred: " + redirectHost);
                // No resend happens on a redirect: statusCode is still 0, so a followed redirect
                // returns 0 once the host address is saved.
                if (mRestrictionRepository.canURLRedirection()) {
                    if (false == TextUtils.isEmpty(redirectHost)) {
                        ServerMigrationChecker checker = new ServerMigrationChecker(mAccountRepository, mRestrictionRepository);
                        checker.executeIfNeed(mContext, 2, account.getId(), redirectHost, e.getStatusCode());
                        mAccountRepository.updateHostAddress(account, redirectHost);
                    }
                } else {
                    LogTimber.tag(TAG, accountId).w("redirection not allowed by compliance restriction on %s",
                            account.getEmailAddress());
                    // This status is returned instead of following a redirect that compliance
                    // forbids.
                    statusCode = 65691;
                }
            } catch (final NxHttpResponseException e) {

                // Oauth 인경우에만 처리한다.
                if (e.getStatusCode() == 401 && prop != null && account != null) {
                    HostAuthEntity hostAuth = mAccountRepository.getOrCreateHostAuthRecv(account);
                    if (hostAuth.isOAuthType()) {
                        prop.setProperty("ForceRefreshToken", "T");
                        statusCode = retryExecute(accountId, prop, request, e);
                    } else {
                        checkServerMigration(account, e);
                    }
                } else {
                    checkServerMigration(account, e);
                }
            } catch (CanceledRequestException e) {
                LogTimber.tag(TAG, accountId).w("CanceledRequestException is occurred.");
                throw e;
            } catch (final Exception e) {
                LogTimber.tag(TAG, accountId).wtf(e, "Exception occurred in Job #1.\n");
                // Any other failure gets at most one resend, under the rules in retryExecute.
                statusCode = retryExecute(accountId, prop, request, e);
            }
        } catch (Exception e) {
            LogTimber.tag(TAG, accountId).wtf(e, "Exception occurred in Job #2.\n ");

            // When the cause is a WbxmlException flagged as out-of-memory, that cause is wrapped
            // rather than e. In every case an EasCommonException is thrown.
            Throwable throwable = e.getCause();
            if (throwable != null) {
                if (throwable instanceof WbxmlException) {
                    WbxmlException exception = (WbxmlException) throwable;
                    if (EasCommonException.isOccuredOutOfMemory(exception)) {
                        throw new EasCommonException(mContext, TAG, exception);
                    }
                }
            }

            throw new EasCommonException(mContext, TAG, e);
        }

        return statusCode;
    }

    /**
     * Rebuilds and resends once, returning the handled status. It rethrows the original exception
     * when retry is disabled, when it is a ProvisionException, when the request was stopped, or
     * when it signals out-of-memory. Failures of the resend itself propagate to the caller.
     */
    private int retryExecute(long accountId, Properties prop, EASRequest request, Exception e) throws Exception {
        if (isTrySyncAtException(e)) {
            if (e instanceof ProvisionException) {
                throw e;
            }

            // 재시도 하지 않는다.
            if (request != null) {
                // A null request, which happens when the failure came before getRequest returned,
                // skips this check and is still retried.
                if (request.isStop()) {
                    LogTimber.tag(TAG, accountId).w("Stop request, not retry");
                    throw e;
                }
            }

            EasCommonException.throwIfOccuredOutOfMemory(e);

            mRetried = true;
            mCommand = prepareCommand(prop);
            assert (mCommand != null);

            request = mCommand.getRequest();
            EASResponse response = mCommand.sendCommand(null, mNotifier);
            return handleResponse(request, response);
        } else {
            throw e;
        }
    }

    /**
     * Lets ServerMigrationChecker inspect the response headers and status with mode 0, then always
     * rethrows e so the caller still sees the HTTP failure.
     */
    private void checkServerMigration(AccountEntity account, NxHttpResponseException e) throws NxHttpResponseException {
        ServerMigrationChecker checker = new ServerMigrationChecker(mAccountRepository, mRestrictionRepository);
        checker.executeIfNeed(mContext, 0, account.getId(), e.getHeaders(), e.getStatusCode());

        LogTimber.tag(TAG, account.getId()).w("NxHttpResponseException is occurred.");
        throw e;
    }

    /**
     * When true, a set security hold flag does not stop provisioning.
     */
    protected boolean isIgnoreSecurityHold() {
        return false;
    }

    /**
     * When true, provisioning policy errors go straight to the caller without any re-provisioning.
     */
    protected boolean isPolicyThrow() {
        return false;
    }

    /**
     * Returns the account's security sync key, or "0" for a null account or an empty key.
     */
    private static String getPolicyKey(AccountEntity account) {
        String key = "0";
        if (account != null) {
            String accountKey = account.getSecuritySyncKey();
            if (!TextUtils.isEmpty(accountKey)){
                key = accountKey;
            }
        }

        return key;
    }

    /**
     * The first command is built with makeupEASCommand, not prepareCommand. An EasCommonException
     * passes through unchanged, and any other exception is printed and wrapped.
     */
    public int run(AccountEntity account, Properties prop)
            throws EasCommonException {

        try {
            EASCommandBase<? extends EASRequest, ? extends EASResponse> command = makeupEASCommand(prop);
            mCommand = command;

            return runInternal(account, prop);
        } catch (EasCommonException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new EasCommonException(mContext, TAG, e);
        }
    }

    /**
     * Aborts whichever command was built last, including a rebuilt one.
     */
    public void abort() {
        mCommand.abort();
    }

    /**
     * Returns the flag whatever exception is passed in.
     */
    public boolean isTrySyncAtException(Exception e) {
        return mRetry;
    }

    public void setTrySyncAtException(boolean retry) {
        this.mRetry = retry;
    }

    public void setCancelByUser(boolean cancel) {
        this.mCancelByUser = cancel;
    }

    public boolean getCancelByUser() {
        return mCancelByUser;
    }

    public boolean isRetried() {
        return mRetried;
    }

    /**
     * Example: 12.1 gives false, while 14.0 and 14.1 give true.
     */
    protected static boolean isAboveVer14(double protocolVersion) {
        return (protocolVersion >= 14.0);
    }

    /**
     * Compares the element's value with the initial sync key value.
     */
    public static boolean isInitialSyncRequired(SyncKeyElement syncKey) {
        return (SyncKeyElement.INITIAL_SYNC_KEY.value().equals(syncKey.value()));
    }

    /**
     * A null key counts as needing an initial sync, just like the initial key value itself.
     */
    public static boolean isInitialSyncRequired(String syncKey) {
        return (syncKey == null || SyncKeyElement.INITIAL_SYNC_KEY.value().equals(syncKey));
    }

    /**
     * Single-method callback that receives an int result.
     */
    protected interface ResultHandler {
        void process(int result);
    }
}
