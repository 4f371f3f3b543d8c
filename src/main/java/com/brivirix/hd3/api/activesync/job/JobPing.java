/*
 * Runs one ActiveSync Ping for a set of folders and turns its outcome into a status code. run
 * marks the shared properties as a ping command and checks for cancellation. runInternal then
 * builds a CommandPing from the folder list and heartbeat, and reads the status and changed folder
 * ids from the reply. Redirects, HTTP 401 and other exceptions become status codes in run, with
 * one forced token refresh retry for OAuth accounts. The class is also the command's notifier: it
 * keeps the latest request for isStop and passes each callback on to the Callback it was given;
 * results are read afterwards through the getters.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ServerMigrationChecker;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.api.activesync.protocol.command.CommandPing;
import com.brivirix.hd3.api.activesync.protocol.response.ResponsePing;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.FolderElement;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.FoldersElement;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.HeartbeatIntervalElement;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.IdElement;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.PingElement;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.StatusElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.repository.AccountRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class JobPing implements CommandNotifier {
    private static final String TAG = JobPing.class.getSimpleName();
    private final Context mContext;
    private final int mHeartbeatInterval;
    /**
     * Folders sent in the Ping, in this order; makeElement reads its size, so it must be non-null.
     */
    private final ArrayList<PingFolder> mFolder;
    /**
     * Set by onRequestPrepared; while null, isStop reports false.
     */
    private NxCommonRequest mRequest;
    private ResponsePing mResponse;
    private final AccountEntity mAccount;
    private final AccountRepository mAccountRepo;
    private final ComplianceManager mRestrictionRepo;
    private final Callback mPingOperation;
    /**
     * Gathers folder ids from each reply read by runInternal and is never cleared here, so reusing
     * one instance for several runs accumulates ids.
     */
    private ArrayList<String> mFolderList = new ArrayList<String>();
    /**
     * Ping status of the last reply that carried one; stays 0 if no status was read.
     */
    private int mSyncStatus = 0;
    private Exception mOccursException = null;
    private final String mRequiredAccountName;
    /**
     * Holds the caller's object itself, since only the reference is kept; run and retryOAuth write
     * PingCommand and ForceRefreshToken into it.
     */
    private final Properties mProperties;
    private final FileManager mFileManager;
    private final NetworkManager mNetworkManager;

    /**
     * mRowId is not read in this class; only mId and mClass go into the request.
     */
    public static class PingFolder{
        public long mRowId;
        public String mId;
        public String mClass;
        public PingFolder(long rowId, String id, String class_) {
            mRowId = rowId;
            mId = id;
            mClass = class_;
        }
    }


    /**
     * A null property set is rejected with IOException before any field is set. A null account
     * yields the name "unknown", but makeElement, run and runInternal call methods on mAccount, so
     * a Ping run needs an account.
     */
    public JobPing(Context context, Callback pingOperation, AccountEntity account,
            Properties commandProperties, int interval, ArrayList<PingFolder> folder,
            DomainFactory simpleFactory)
            throws IOException {
        if (null == commandProperties) {
            throw new IOException();
        }
        mContext = context;
        mProperties = commandProperties;
        mHeartbeatInterval = interval;
        mFolder = folder;
        mPingOperation = pingOperation;
        mAccount = account;
        mFileManager = simpleFactory.getFileManager();
        mRestrictionRepo = simpleFactory.getComplianceManager();
        mAccountRepo = simpleFactory.getAccountRepository();
        mNetworkManager = simpleFactory.getNetworkManager();

        if (mAccount != null) {
            mRequiredAccountName = account.getEmailAddress();
        } else {
            mRequiredAccountName = "unknown";
        }
    }

    /**
     * Builds one FolderElement per PingFolder in list order, with a log line alongside. For
     * example a heartbeat of 480, one folder with id 5 and class Email, and a sync interval of 15
     * log "HeartBeat=480 [ServerId[5], Email], Schedule Mode : 15". The sync interval is used only
     * in that log line.
     */
    private PingElement makeElement() {
        FolderElement[] elements = new FolderElement[mFolder.size()];
        StringBuilder requestInfo = new StringBuilder(1024);
        int i = 0;
        requestInfo.append("HeartBeat=").append(mHeartbeatInterval);
        for (PingFolder f : mFolder) {
            elements[i++] = new FolderElement(new IdElement(f.mId),
                    ClassElement.getInstance(f.mClass));
            requestInfo.append(" [ServerId[").append(f.mId).append("], ").append(f.mClass).append("]");
        }

        int interval = mAccount.getSyncInterval();
        requestInfo.append(", Schedule Mode : ").append(interval);

        PingElement element = new PingElement(new HeartbeatIntervalElement(mHeartbeatInterval),
                new FoldersElement(elements));

        LogTimber.tag(TAG, mAccount.getId()).i("Ping start. items: %s", requestInfo.toString());

        return element;
    }

    /**
     * Returns a status code instead of throwing. Cancellation before sending returns a fixed code
     * with no request made. A redirect with an empty target, or one blocked by compliance, returns
     * early with its own code. A followed redirect updates the account's stored host, keeps the
     * exception and yields 451; the Ping is not repeated here.
     */
    public int run(EasOperation operation) {
        int status;
        try {
            // Written to the shared properties before the cancel check, so it stays set even when
            // the run is cancelled.
            mProperties.put("PingCommand", "T");
            if (operation.isStopped()) {
                LogTimber.tag(TAG, mAccount.getId()).i("Ping end. canceled by user");
                return 131086;
            }

            status = runInternal();
        } catch (Exceptions.RedirectException e) {
            mOccursException = e;
            status = 451;
            String redirectHost = e.getRedirectString();
            if (TextUtils.isEmpty(redirectHost)) {
                LogTimber.tag(TAG, mAccount.getId()).i("Null redirected in Ping");
                return 65632;
            } else {
                if (mRestrictionRepo.canURLRedirection()) {
                    // Redirection을 수행하도록 설정되어 있음.
                    ServerMigrationChecker check = new ServerMigrationChecker(mAccountRepo,
                            mRestrictionRepo);
                    // The migration checker gets the redirect target and HTTP status before the
                    // account's stored host is replaced.
                    check.executeIfNeed(mContext, 2, mAccount.getId(),
                            redirectHost, e.getStatusCode());
                    LogTimber.tag(TAG, mAccount.getId()).i("Ping end. redirected");

                    // Update host address
                    mAccountRepo.updateHostAddress(mAccount, redirectHost);
                } else {
                    LogTimber.tag(TAG).w("Ping end. redirected to [%s]. but redirection not allowed by compliance restriction on %s",
                            redirectHost, mAccount.getEmailAddress());
                    return 65691;
                }
            }
        } catch (NxHttpResponseException e) {
            // Only a 401 gets the OAuth retry; other HTTP errors go straight to exceptionToStatus.
            if (e.getStatusCode() == 401) {
                status = retryOAuth(operation, e);
            } else {
                status = exceptionToStatus(e);
            }
        } catch (Exception e) {
            status = exceptionToStatus(e);
        }

        LogTimber.tag(TAG, mAccount.getId()).v("Ping end. " + status);
        return status;
    }

    /**
     * Retries once, and only for an OAuth host auth. ForceRefreshToken is set to T for the retry
     * and reset to F in finally, so a failing retry does not leave a forced refresh in the shared
     * set. A non-OAuth account maps the original 401 exception instead.
     */
    private int retryOAuth(EasOperation operation, NxHttpResponseException exception) {
        HostAuthEntity info = mAccountRepo.getOrCreateHostAuthRecv(mAccount);
        if (info.isOAuthType() && mProperties != null) {
            mProperties.setProperty("ForceRefreshToken", "T");
            if (operation.isStopped()) {
                LogTimber.tag(TAG, mAccount.getId()).i("Ping end. canceled by user");
                return 131086;
            }
            try {
                return runInternal();

            } catch (Exception e1) {
                return exceptionToStatus(e1);
            } finally {
                mProperties.setProperty("ForceRefreshToken", "F");
            }
        } else {
            return exceptionToStatus(exception);
        }
    }

    /**
     * The heartbeat in seconds becomes the request timeout in milliseconds, so 480 gives 480000. A
     * missing reply, top element or status throws EASResponseException, which run maps through
     * exceptionToStatus. A null or empty folder list in the reply leaves mFolderList unchanged.
     */
    private int runInternal() throws Exception {
        int timeout = mHeartbeatInterval * 1000;
        CommandPing command = new CommandPing(mNetworkManager.createHttpClient(mProperties),
                mFileManager, mAccount.getId(), makeElement(), timeout);
        mResponse = command.sendCommand(this);
        if (mResponse == null || mResponse.getTopElement() == null) {
            LogTimber.tag(TAG, mAccount.getId()).i("Ping end. empty response");
            throw new EASResponseException("Empty Ping response.");
        }

        StatusElement sts = mResponse.getStatus();
        if (sts == null) {
            LogTimber.tag(TAG, mAccount.getId()).i("Ping end. empty status code");
            throw new EASResponseException("Empty Ping Status response.");
        }

        int status = sts.enumValue();
        mSyncStatus = status;

        FoldersElement flds = mResponse.getFolders();
        if (flds != null && flds.size() > 0) {
            while (flds.hasMoreElements()) {
                FolderElement fld = flds.nextElement();
                mFolderList.add(fld.value());
            }
        }

        return status;
    }

    /**
     * Host-resolution failures are logged at wtf level and all others as warnings. In both cases
     * the exception is stored, and EasCommonException.handleException chooses the status, with a
     * null exception passed on as it is.
     */
    private int exceptionToStatus(Exception e) {
        if (e != null) {
            String detail = e.getMessage();
            if (detail != null && detail.toLowerCase().contains("unable to resolve host")) {
                LogTimber.tag(TAG).wtf("Ping end. occurs an exception.\n", e);
            } else {
                LogTimber.tag(TAG, mAccount.getId()).w("Ping end. occurs an exception (" + e.getMessage() + ")");
            }
        }

        mOccursException = e;
        int status = EasCommonException.handleException(mContext, TAG, e);
        return status;
    }

    public ArrayList<String> getFolderList() {
        return mFolderList;
    }

    public int getStatus() {
        return mSyncStatus;
    }

    /**
     * Returns 0 when there is no reply or no MaxFolders element; otherwise the element text is
     * parsed as an int, which throws NumberFormatException on non-numeric text.
     */
    public int getMaxFolders() {
        int ret = 0;

        if (mResponse != null && mResponse.getMaxFolders() != null) {
            return Integer.parseInt(mResponse.getMaxFolders().value());
        }

        return ret;
    }

    /**
     * Falls back to 1200 seconds (20 × 60) when the reply has no heartbeat element; the same parse
     * rule applies.
     */
    public int getHeartbeatInterval() {
        int ret = 20 * 60;
        if (mResponse != null && mResponse.getHeartbeatInterval() != null) {
            return Integer.parseInt(mResponse.getHeartbeatInterval().value());
        }
        return ret;
    }

    public boolean isStop() {
        if (mRequest == null) {
            return false;
        }
        return mRequest.isStop();
    }

    @Override
    public void onRequestPrepared(NxCommonRequest request, int expireTime) {
        // The request is stored before forwarding, so isStop already sees it while the callback
        // runs.
        mRequest = request;
        mPingOperation.onRequestPrepared(request, expireTime);
    }

    @Override
    public void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase httpResponse,
            int expireTime) {
        mPingOperation.onRequestExecuted(request, httpResponse, expireTime);
    }

    @Override
    public void onResponsePrepared(NxCommonRequest request, NxCommonResponse httpResponse) {
        mPingOperation.onResponsePrepared(request, httpResponse);
    }

    public static interface Callback {
        public void onRequestPrepared(NxCommonRequest request, int expireTime);

        public void onRequestExecuted(NxCommonRequest request,
                NxConnectionResponseBase httpResponse, int expireTime);

        public void onResponsePrepared(NxCommonRequest request, NxCommonResponse httpResponse);
    }

    public Exception getException() {
        return mOccursException;
    }

    /**
     * A limit of 0 or less returns the same list object. Otherwise it returns a new list with the
     * first maxPingFolder entries, or all of them when the list is shorter. For example five
     * folders with limit 3 copy indices 0, 1 and 2, and the loop stops at i == 2.
     */
    public static ArrayList<PingFolder> limitedPingFolder(ArrayList<PingFolder> pingFolder,
            int maxPingFolder) {
        if (maxPingFolder <= 0) {
            return pingFolder;
        } else {
            ArrayList<PingFolder> newPingFolder = new ArrayList<PingFolder>();
            int len = pingFolder.size();
            for (int i = 0; i < len; i++) {
                newPingFolder.add(pingFolder.get(i));
                if (i == maxPingFolder - 1) {
                    break;
                }
            }
            return newPingFolder;
        }
    }
}
