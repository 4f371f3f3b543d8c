/*
 * Runs one Exchange ActiveSync Ping over the account's push mailboxes and turns its outcome into a
 * result code, a severity and a Retry-After value that callers read afterwards. doPing builds the
 * folder list, creates a JobPing with the current heartbeat from HeartbeatController, and passes
 * it to handleResponse, which runs the job with this object as callback and maps the server status
 * or the thrown exception to a return value. Along the way the heartbeat is raised, lowered or
 * replaced, changed folders are queued for sync, and failing folders are pushed into fallback.
 * mSeverity and mRetryAfter are reset at the start of each handleResponse, so getSeverity,
 * getRetryAfter and isSuccessOrUserAction describe the latest ping that reached it. The request
 * callbacks release the push wake lock before a request goes out and reacquire it once it has
 * executed.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ServerMigrationChecker;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobPing;
import com.brivirix.hd3.api.activesync.push.HeartbeatController;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.AppAlarmManager;
import com.brivirix.hd3.domain.model.SyncProfile;
import com.brivirix.hd3.domain.repository.PeakScheduleRepository;
import com.brivirix.hd3.domain.restriction.AllowSyncOption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.rework.app.desktop.BuildConfig;

/**
 * Passed to JobPing both as its callback and as the argument to run, so the request hooks near the
 * end of the class fire around each ping request.
 */
public class EasPing extends EasOperation implements JobPing.Callback {
    private static final String TAG = "EasPing";
    private final Context mContext;
    private final long mAccountId;
    private final PushFallback mFallback;
    private final PeakScheduleRepository mPeakScheduleRepo;
    /**
     * Severity of the last outcome: 1 when changed folders could not be synced or a failure looks
     * like a NAT drop, 2 when the fallback's ping limit is reached, 3 for critical request or
     * server errors, 4 only for unauthorized responses, 0 otherwise.
     */
    private int mSeverity = 0;
    /**
     * Whole-number part of the Retry-After header value, set only on 500/503-style failures and 0
     * in every other case.
     */
    private int mRetryAfter = 0;
    /**
     * Starts from the account's stored ping duration; grows after a plain expiry, shrinks after
     * timeouts, likely NAT failures or unanswered aborts, and is replaced outright on status 5.
     */
    private HeartbeatController mHeartbeatController;
    private final Account mAmAccount;
    private final AccountEntity mAccount;
    private final AllowSyncOption mAllowSyncOption;
    private final AppAlarmManager mAlarmManager;

    // Return codes from doPing
    public static final int RESULT_RESTART = -500;
    /**
     * All RESULT_ codes are negative so they never overlap the positive server statuses doPing
     * also returns; isInstantPing and isSuccessOrUserAction rely on that sign.
     */
    public static final int RESULT_ABORT = -501;
    private static final int RESULT_EMPTY_PING_FOLDER = -502;
    private static final int RESULT_REQUEST_FAILURE = -503;
    private static final int RESULT_OTHER_FAILURE = -504;

    public boolean isPushMode() {
        // -2: push, -3: interval taken from the peak schedule
        if (mAccount.getSyncInterval() == -2) {
            return true;
        } else if (mAccount.getSyncInterval() == -3) {
            // A fresh SyncProfile is built on every call, so the answer follows the peak schedule
            // at the moment of asking.
            SyncProfile syncProfile = new SyncProfile(mPeakScheduleRepo, mAccount.getId());
            int interval = syncProfile.getCurrentSyncInterval();
            return interval == -2;
        }

        return false;
    }

    /**
     * Per-mailbox fallback hooks: doPing clears each push mailbox's fallback before pinging, and
     * status 8 or a fallback sync error pushes mailboxes back into it.
     */
    public interface PushFallback {
        void pushFallback(Context context, long mailboxId);
        void removeFallback(long mailboxId);
        boolean isFallbackError(String serverErrorMessage, long mailboxId, String mailboxName);
        void pushPingResponseTime(Context context, long accountId);
        boolean checkIsMaximumLimitedTryPing(long accountId);
    }

    /**
     * Create a Ping object for the account, context, and fallback routine specified
     *
     * @param context the caller's context
     * @param account the Account we're going to ping
     * @param amAccount the am account we're going to ping
     * @param fallback the fallback object to call when pushing fallback
     */
    public EasPing(final Context context, final AccountEntity account,
                   final Account amAccount, final CommandAlarm commandAlarm, final PushFallback fallback,
                   final AllowSyncOption allowSyncOption, final DomainFactory domainFactory) {
        super(account, commandAlarm, domainFactory);

        mContext = context;
        mAccountId = account.getId();
        mAccount = account;
        mAllowSyncOption = allowSyncOption;
        mAmAccount = amAccount;
        mFallback = fallback;
        mHeartbeatController = new HeartbeatController(domainFactory.getAccountRepository(), domainFactory.getNetworkManager(), account.getId(), account.getPingDuration());
        mAlarmManager = domainFactory.getAlarmManager();
        mPeakScheduleRepo = domainFactory.getPeakScheduleRepository();
        LogTimber.tag("EasPing", mAccountId).v("initial ping duration : %d", mHeartbeatController.get());
    }

    public final Account getAmAccount() {
        return mAmAccount;
    }

    @Override
    public AccountEntity getAccount() {
        return mAccount;
    }

    /**
     * Runs one ping for the push mailboxes of the account.
     *
     * @param authsToSync authorities to ping for
     * @param resolveSuspendedMailboxes whether suspended mailboxes are resolved first
     * @return the ping status or one of the RESULT_ codes
     */
    public final int doPing(Set<String> authsToSync, boolean resolveSuspendedMailboxes) {

        // Runs before the push query so its effect is already reflected in the mailbox list read
        // next.
        if (resolveSuspendedMailboxes) {
            mMailboxRepository.resolveSuspendedMailboxes(authsToSync, mAccount);
        }
        List<MailboxEntity> mailboxes = mMailboxRepository.getMailboxesForPush(mAccountId, authsToSync);

        ArrayList<JobPing.PingFolder> pingFolder = new ArrayList<>();
        for (MailboxEntity mailbox : mailboxes) {
            pingFolder.add(new JobPing.PingFolder(mailbox.getId(), mailbox.getServerId(), MailboxEntity.getFolderClass(mailbox.getType())));
            // Every candidate mailbox gets its attempt date stamped and its fallback cleared, even
            // one that limitedPingFolder later drops from the request.
            mMailboxRepository.updateAttemptDate(mailbox, System.currentTimeMillis());

            // Reset pushFallback ping error
            mFallback.removeFallback(mailbox.getId());
        }

        if (pingFolder.isEmpty()) {
            LogTimber.tag(TAG).w("Ping folder empty");
            // Returns before any network work and without resetting mSeverity or mRetryAfter, so
            // those still hold the previous ping's values.
            return RESULT_EMPTY_PING_FOLDER;
        }

        // Caps the request at the account's max folder count, which status 6 lowers and persists.
        pingFolder = JobPing.limitedPingFolder(pingFolder, mAccount.getMaxPingFolder());

        int result;
        JobPing job = null;
        try {
            // The host auth comes from a fresh repository copy of the account; if that row is
            // gone, getAuth receives null.
            AccountEntity account = mAccountRepository.getAccount(mAccountId);
            HostAuthEntity loginHostAuth = null;
            if (account != null) {
                loginHostAuth = mHostAuthRepository.getHostAuthWithId(account.getHostAuthKeyRecv());
            }
            job = new JobPing(mContext, this, mAccount, getAuth(true, loginHostAuth),
                    (int) mHeartbeatController.get(), pingFolder, mDomainFactory);
        } catch (IOException e) {
            e.printStackTrace();
            return RESULT_OTHER_FAILURE;
        }

        result = handleResponse(job, pingFolder);
        // After a plain expiry the response time is recorded and the rate check runs; if the limit
        // is reported, severity 2 is set and RESULT_REQUEST_FAILURE is returned early, which skips
        // the heartbeat decrease below.
        if (result == 1) {
            mFallback.pushPingResponseTime(mContext, mAccount.getId());

            if (mFallback.checkIsMaximumLimitedTryPing(mAccount.getId())) {
                mSeverity = 2;
                LogTimber.tag(TAG, mAccount.getId()).w("Ping limited - 12 times per minute");
                return RESULT_REQUEST_FAILURE;
            }
        }

        // RESULT_RESTART is reported to callers as 1, so a restart looks like a normal expiry;
        // RESULT_REQUEST_FAILURE from a likely NAT failure shortens the heartbeat here, since
        // handleResponse does not.
        if (result == RESULT_RESTART) {
            result = 1;
        } else if (result == RESULT_REQUEST_FAILURE) {
            mHeartbeatController.decrease();
        }

        return result;
    }

    /**
     * Runs the job, then maps a positive status to its action and return value and a non-positive
     * one to stop-reason checks; error paths are rethrown as IOException so one catch block
     * classifies them by the cause's message and HTTP headers.
     */
    private int handleResponse(JobPing job, ArrayList<JobPing.PingFolder> pingFolder) {
        job.run(this);
        final int pingStatus = job.getStatus();

        try {
            // Reset on every run so severity and retry-after reflect only this response.
            mSeverity = 0;
            mRetryAfter = 0;

            if (pingStatus > 0) {

                if (pingStatus == 1) {
                    // This is a normal, timeout situation
                    LogTimber.tag(TAG, mAccountId).i("Ping end. expired");
                    // Calculate new heartbeat
                    mHeartbeatController.increase();
                    return pingStatus;
                } else if (pingStatus == 6) {
                    // The ping's folder list is too large
                    // Save the maximum number of folders we think we can handle
                    mAccount.setMaxPingFolder(job.getMaxFolders());
                    LogTimber.tag(TAG, mAccountId).i("Ping end. Too many folders. max:%d", mAccount.getMaxPingFolder());
                    // Persisted as well as set in memory, so this and later doPing calls trim
                    // their folder list to the new count.
                    mAccountRepository.updateMaxPingFolder(mAccount.getId(), mAccount.getMaxPingFolder());
                    return pingStatus;
                } else if (pingStatus == 2) {
                    LogTimber.tag(TAG, mAccountId).i("Ping end. found changed folders");
                    // See if we can find the folder(s) that've changed
                    if (!requestSyncForSyncList(pingFolder, job.getFolderList())) {
                        // Nothing was queued
                        if (mSeverity == 1) {
                            // When requestSyncForSyncList queues nothing it also leaves its
                            // pingAccount at -1 and so sets severity 1, which this check reads.
                            return RESULT_OTHER_FAILURE;
                        }
                        return RESULT_RESTART;
                    }
                    return pingStatus;
                } else if (pingStatus == 7) {
                    LogTimber.tag(TAG, mAccountId).i("Ping end. FolderSync needed");
                    // A FolderSync is required before Ping
                    requestFolderSync();
                    return pingStatus;
                } else if (pingStatus == 4) {
                    LogTimber.tag(TAG, mAccountId).i("Ping end. Bad ping request");
                    return pingStatus;
                } else if (pingStatus == 5) {
                    final long duration = job.getHeartbeatInterval();
                    LogTimber.tag(TAG, mAccountId).i("Ping end. Heartbeat out of bounds. old duration %d new duration %d", mHeartbeatController.get(), duration);
                    // The Heartbeat out of bound code also lets us know what to set the heartbeat to
                    mHeartbeatController.set(duration);
                    return pingStatus;
                } else if (pingStatus == 3) {
                    LogTimber.tag(TAG, mAccountId).w("Ping end. Bad ping request (CRITICAL)");
                    // Statuses 3 and 111 set severity 3 but return the server status itself rather
                    // than a RESULT_ code.
                    mSeverity = 3;
                    return pingStatus;
                } else if (pingStatus == 111) {
                    LogTimber.tag(TAG, mAccountId).i("Ping end. Server error");
                    mSeverity = 3;
                    return pingStatus;
                } else if (pingStatus == 8) {
                    LogTimber.tag(TAG, mAccountId).i("Ping end. an error has occurred. :" + pingStatus);
                    // Fallback runs before the throw; the bare IOException has no cause, so the
                    // catch block returns RESULT_OTHER_FAILURE with severity still 3.
                    fallbackPingErrorOccurred(pingFolder);
                    mSeverity = 3;
                    throw new IOException();

                } else {
                    // Any other positive status is offered to ServerMigrationChecker and then
                    // fails as RESULT_OTHER_FAILURE with severity 0, with no fallback.
                    ServerMigrationChecker checker = new ServerMigrationChecker(mAccountRepository, mComplianceManager);
                    checker.executeIfNeed(mContext, 1, mAccountId, pingStatus, pingStatus);
                    LogTimber.tag(TAG, mAccountId).i("Ping end. Unexpected status code :" + pingStatus);

                    throw new IOException();
                }
            } else {
                // A non-positive status means no server status was read; stop reason 2 asks for an
                // immediate restart, and stop reason 1 or a stopped job is an abort.
                int stopReason = getStoppedReason();
                if (stopReason == 2) {
                    LogTimber.tag(TAG, mAccountId).i("Ping end. reason - restart");
                    return RESULT_RESTART;
                } else if (stopReason == 1 || job.isStop()) {
                    // Stopped on purpose; shorten the heartbeat if the server did not respond
                    if (job.getException() != null && job.getException().getMessage() !=null) {
                        String errString = job.getException().getMessage().toLowerCase();
                        if (errString.contains("aborted at") && errString.contains("not respond")) {
                            mHeartbeatController.decrease();
                        }
                    }
                    return RESULT_ABORT;
                }
                // The job's exception becomes the cause so the catch block can classify it; with
                // no exception the cause is null and the result is plain RESULT_OTHER_FAILURE.
                Exception e = job.getException();
                if (e == null) {
                    throw new IOException();
                }
                throw new IOException(e);
            }
        } catch (IOException e) {
            int status = RESULT_OTHER_FAILURE;
            // Only the cause is inspected, never the IOException's own message, so the bare throws
            // above reach none of the message checks.
            Throwable cause = e.getCause();
            String message = null;
            if (cause != null) {
                message = cause.getMessage();

            }

            boolean hasMessage = message != null;

            LogTimber.tag(TAG).v("IOException runPingLoop: " + (hasMessage ? message : "[no message]"));
            if (cause != null) {
                // Two result codes mark severity 3 here, but classification continues and a later
                // branch can overwrite that severity.
                int origResultCode = EasCommonException.handleException(mContext, TAG, (Exception) cause);
                if (origResultCode == 131082
                        || origResultCode == 131076) {
                    mSeverity = 3;
                    LogTimber.tag(TAG).w("CRITICAL error occurred while ping. [%d]", origResultCode);
                }
            }
            if (hasMessage) {
                // Lower-casing lets the checks below, including the "http/1.1 NNN" phrases, match
                // regardless of case.
                message = message.toLowerCase();
                String headers = null;
                int statusCode = 0;

                // Headers and status code come only from an NxHttpResponseException cause; for
                // other causes headers stays null and statusCode 0.
                if (cause != null && cause instanceof NxHttpResponseException) {
                    headers = ((NxHttpResponseException)cause).getHeaders();
                    statusCode = ((NxHttpResponseException)cause).getStatusCode();

                }

                ServerMigrationChecker checker = new ServerMigrationChecker(mAccountRepository, mComplianceManager);
                checker.executeIfNeed(mContext, 0, mAccountId, headers, statusCode);

                // Order matters: a message such as "request timeout" contains "timeout", so it
                // takes this branch and returns RESULT_REQUEST_FAILURE with severity 1 before the
                // timeout branch further down is tested.
                if (isLikelyNatFailure(message, headers)) {
                    status = RESULT_REQUEST_FAILURE;
                    mSeverity = 1;
                    return status;
                } else if (message.contains("aborted at") && message.contains("not respond")) {
                    mHeartbeatController.decrease();
                    return status;
                } else if (message.contains("broken pipe")
                        || message.contains("connection already")
                        || message.contains("request already aborted")) {
                    return status;
                } else if (message.contains(getHTTPStatusPhrase(500))
                        || message.contains(getHTTPStatusPhrase(503))
                        || message.contains("service unavailable")
                        || message.contains("internal server error")) {
                    LogTimber.tag(TAG).w("CRITICAL error occurred while ping. Server Error.");
                    mSeverity = 3;
                    // Headers are a JSON object string here; 0 is stored when the header is absent
                    // or unparsable.
                    mRetryAfter = getRetryAfterValue(headers);
                    return status;

                }
                else if (message.contains(getHTTPStatusPhrase(403))
                        || message.contains("request forbidden")) {
                    LogTimber.tag(TAG).w("CRITICAL error occurred while ping. Client Error.");
                    mSeverity = 3;
                    return status;
                } else if (message.contains(getHTTPStatusPhrase(401))
                        || message.contains("unauthorized")) {
                    LogTimber.tag(TAG).w("FATAL error occurred while ping. Client Error.");
                    // Unauthorized is the only case that sets severity 4.
                    mSeverity = 4;
                    return status;
                } else if (message.contains(getHTTPStatusPhrase(408))
                        || message.contains(getHTTPStatusPhrase(502))
                        || message.contains(getHTTPStatusPhrase(504))
                        || message.contains("operation timed out")
                        || message.contains("request timeout")
                        || message.contains("gateway time-out")
                        || message.contains("bad gateway")
                        ) {
                    // Timeouts and gateway errors shorten the heartbeat and still return
                    // RESULT_OTHER_FAILURE.
                    mHeartbeatController.decrease();
                    return status;
                }
            }
            // Messages matching no branch end here with severity left as handleException set it.
            return status;
        }
    }

    /**
     * Puts the notes folders of the ping into fallback when the ping
     * ended with status 8.
     */
    private void fallbackPingErrorOccurred(ArrayList<JobPing.PingFolder> pingFolder) throws IOException {
        try {
            // Without a protocol version or with no folders nothing is pushed.
            if (TextUtils.isEmpty(mAccount.getProtocolVersion())) {
                return;
            }
            if (pingFolder == null || pingFolder.isEmpty()) {
                return;
            }

            // For example "14.1" parses to 14.1 and passes the check, while "12.1" skips fallback;
            // a parse failure is caught below and only logged.
            double version = Double.valueOf(mAccount.getProtocolVersion());

            if (version >= 14.0) {
                // Only folders whose class equals that of mailbox type 72 go to fallback; other
                // folders are untouched.
                String notesType = MailboxEntity.getFolderClass(72);
                if (!TextUtils.isEmpty(notesType)) {
                    String classType = null;
                    for (JobPing.PingFolder folder :pingFolder) {
                        classType = folder.mClass;
                        if (notesType.equals(classType)) {
                            LogTimber.tag("Fallback", mAccountId).w("PingFallback error (error occurred) : Id[%d], ServerId[%s]", folder.mRowId, folder.mId);
                            mFallback.pushFallback(mContext, folder.mRowId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Swallowed so that the caller's IOException for status 8 is still thrown.
            e.printStackTrace();
            LogTimber.tag("Ping", mAccountId).wtf(e, "fallback error");
        }

    }

    /**
     * For example headers containing "connection" and "terminated" count as a NAT failure, but the
     * same headers that also contain "retry-after" do not; messages match on any listed phrase,
     * including any "timeout".
     */
    private boolean isLikelyNatFailure(String message, String headers) {
        boolean likelyNatFailure = false;
        if (message != null) {
            if ( message.contains("reset by peer") || message.contains("proxy error")
                    || message.contains("specified network name is no longer available")
                    || message.contains("cannot retry due to connection time")
                    || message.contains("timeout")) {
                likelyNatFailure = true;
            }
        }

        if (headers != null) {
            String lowerHeaders = headers.toLowerCase();
            if (!lowerHeaders.contains("retry-after") && lowerHeaders.contains("connection") && lowerHeaders.contains("terminated")) {
                likelyNatFailure = true;
            }
        }

        return likelyNatFailure;
    }

    /**
     * For each server id reported as changed, a mailbox in fallback error is pushed to fallback,
     * any other is queued as a SYNC_FROM_PING command; returns true if at least one was queued,
     * and sets severity 1 for a missing mailbox, an empty list, nothing queued, or a fallback
     * folder outside this ping.
     */
    private boolean requestSyncForSyncList(final ArrayList<JobPing.PingFolder> pingFolder, final ArrayList<String> syncList) {
        final String[] bindArguments = new String[2];
        bindArguments[0] = Long.toString(mAccountId);
        boolean syncPerformed = false;
        StringBuilder pingInfo = new StringBuilder();
        long pingAccount = -1;
        boolean maybeFallbackRemoved = false;
        for (final String serverId: syncList) {
            bindArguments[1] = serverId;

            MailboxEntity mailbox = mMailboxRepository.getAccountIdAndServerId(mAccountId, serverId);
            if (mailbox != null) {
                long mailboxId = mailbox.getId();
                String syncResult = mailbox.getSyncResult();
                String name = mailbox.getDisplayName();
                // isFallbackError decides from the mailbox's last sync result and name; such
                // mailboxes get no sync.
                if (mFallback.isFallbackError(syncResult, mailboxId, name)) {
                    mFallback.pushFallback(mContext, mailboxId);
                    maybeFallbackRemoved = true;

                    // the changed folder was not part of this ping request
                    if (!containPingFolder(pingFolder, serverId)) {
                        mSeverity = 1;
                    }

                    continue;
                }

                // queue a sync for the changed mailbox
                mEasCommandRepository.enqueue(mailbox.getId(), mailbox.getAccountKey(), mailbox.getType(), "SYNC_FROM_PING");

                syncPerformed = true;
                // Holds the account key of the last queued mailbox and stays -1 only when nothing
                // was queued, which sets severity 1 below.
                pingAccount = mailbox.getAccountKey();
                pingInfo.append(" [").append(mailbox.getDisplayName());
                pingInfo.append(", Id[").append(mailboxId).append("]");
                pingInfo.append(", ServerId[").append(mailbox.getServerId()).append("]");
                pingInfo.append(", Type[").append(mailbox.getType()).append("]").append("]");
            } else {
                // mailbox deleted.
                mSeverity = 1;
                LogTimber.tag(TAG, mAccountId).e("[ping] mailbox could not be found. server id :" + serverId + ", accountId : " + mAccountId);
            }
        }

        if (syncList.isEmpty()) {
            LogTimber.tag(TAG, mAccountId).e("[ping] syncList empty");
            mSeverity = 1;
        }

        if (pingAccount != -1) {
            LogTimber.tag(TAG, pingAccount).i("Ping Sync Requested Items:" + pingInfo.toString());
        } else {
            mSeverity = 1;
        }

        if (syncPerformed) {
            if (BuildConfig.DEBUG) {
                LogTimber.tag("EasOperation").i("syncPending %s", mAccount.getEmailAddress());
            }
            // One directSyncPending call after the loop covers every mailbox queued in it.
            mSyncServiceManager.directSyncPending(mAccount);
        } else {
            if (maybeFallbackRemoved) {
                if (!mMailboxRepository.hasMailboxSyncable(mAccount, mAllowSyncOption)) {
                    // no syncable mailbox is left, so wake up later through the fallback alarm
                    fallbackWakeUp();
                }
            }
            LogTimber.tag(TAG, pingAccount).i("[ping] found failed (warning error - "+ mSeverity + ")");
        }

        return syncPerformed;
    }

    /**
     * An empty id counts as not contained, and an exception during the scan counts as contained,
     * which keeps the caller from setting severity 1.
     */
    private boolean containPingFolder(ArrayList<JobPing.PingFolder> pingFolder, String serverId) {
        if (TextUtils.isEmpty(serverId)) {
            return false;
        }

        try {
            boolean ret = false;
            for (JobPing.PingFolder folder :pingFolder) {
                if (folder != null && TextUtils.equals(folder.mId, serverId)) {
                    ret = true;
                    break;
                }
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private void fallbackWakeUp() {
        // 60 * 16 * 1000 = 960000 milliseconds.
        final int fallbackDelay = (60 * 16 * 1_000); // 16 minutes
        LogTimber.tag(TAG, mAccountId).i("fallback wakeup : 15 minutes %s", mAmAccount.name);
        mAlarmManager.setFallbackAlarm(mAccount, fallbackDelay);
    }

    private void requestFolderSync() {
        // Status 7 needs a folder sync before the next ping, so only that is requested, not a mail
        // sync.
        mSyncServiceManager.syncPendingFolderSyncOnly(mAccount);
    }

    /**
     * Check whether a specific ping return code is "normal", i.e. indicates a push reset or change
     *
     * @param pingResult the result code from the ping run
     * @return true if we should ping immediately; otherwise, false
     */
    public boolean isInstantPing(final int pingResult) {
        // Restart, abort, expiry (1), heartbeat reset (5) and folder sync needed (7) mean ping
        // again at once; other negative codes do so only with stop reason 1 or 2, and other
        // positive statuses, including 2, return false.
        switch (pingResult) {
            case RESULT_RESTART:
            case RESULT_ABORT:
            case 1:
            case 5:
            case 7:
                return true;
            default:
                if (pingResult < 0) {
                    // A restart request during ping means immediate re-ping
                    int stopReason = getStoppedReason();
                    return stopReason == 2 || stopReason == 1;
                }
                return false;
        }
    }

    public boolean isSuccessOrUserAction(final int pingResult) {
        // A negative result with any nonzero severity fails first, so the rate-limited
        // RESULT_REQUEST_FAILURE (severity 2) is not success; with severity 0, stop reason 1 or 2
        // makes any negative result success.
        if (pingResult < 0) {
            if (mSeverity != 0) {
                return false;
            }

            // A restart request during ping means immediate re-ping
            int stopReason = getStoppedReason();
            if (stopReason == 2 || stopReason == 1) {
                return true;
            }
        }

        // Among positive statuses only 1, 2, 5 and 7 count, so status 3 or 111 returns false.
        switch (pingResult) {
            case RESULT_RESTART:
            case RESULT_ABORT:
            case 1:
            case 2:
            case 5:
            case 7:
                return true;
            default:
                break;
        }

        return false;
    }

    public String getName() {
        return mAccount.getEmailAddress();
    }

    public int getSeverity() {
        return mSeverity;
    }

    /**
     * A value greater then 0 is the "Retry-After" value taken from the response headers.
     */
    public int getRetryAfter() {
        return mRetryAfter;
    }

    public boolean isShortDurationHeartbeatMode() {
        return mHeartbeatController.isShortDurationMode();
    }

    @Override
    public final void onRequestPrepared(NxCommonRequest request, int safeTimeout) {
        // The wake lock is released before the base class prepares the request, and
        // onRequestExecuted takes it back after the base handling, so it is held while the
        // response is processed.
        mCommandAlarm.releasePushWakeLock(mAccountId);
        super.onRequestPrepared(request, safeTimeout);
    }

    @Override
    public void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase result, int safeTimin) {
        super.onRequestExecuted(request, result, safeTimin);
        mCommandAlarm.acquirePushWakeLock(mAccountId);
    }

    private int getRetryAfterValue(String headers) {
        if (headers == null) {
            return 0;
        }

        try {
            // For example a Retry-After of "30.7" gives 30; a missing key yields an empty string
            // and 0, and bad JSON or a bad number is caught and gives 0.
            JSONObject jso = new JSONObject(headers);
            String value = jso.optString("Retry-After");
            if (value != null && value.length() > 0) {
                float fResponseDelay = Float.valueOf(value);
                return (int) fResponseDelay;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    private String getHTTPStatusPhrase(int code) {
        // For example 503 gives "http/1.1 503", matched against the lower-cased exception message.
        return "http/1.1 " + code;
    }
}
