/*
 * Moves an ActiveSync folder under a new parent on the server with a FolderUpdate command and,
 * once the server reports success, repeats the move in the local mailbox store. makeupEASCommand
 * builds the request from the account's folder sync key, the source mailbox's server id, the
 * target parent id and the display name. handleResponse takes the reply's top element and hands it
 * to parseElement, which checks the status and, on success with a non-empty new sync key, calls
 * the mailbox repository. The account, source mailbox, target id and name are fixed at
 * construction and shared by both steps.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.api.activesync.protocol.command.CommandFolderUpdate;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseFolderUpdate;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.DisplayNameElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderUpdateElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.ParentIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.ServerIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobMoveFolder extends Job {
    private static final String TAG = "JobMoveFolder";

    private AccountEntity mAccount;
    private MailboxEntity mMailbox;
    /**
     * Server id of the folder that becomes the new parent; it is sent as ParentId and later passed
     * to the repository move.
     */
    private String mTargetMailboxServerId;
    private String mRequiredAccountName;
    private String mFolderName;

    public JobMoveFolder(Context context, EasOperation service,
                         AccountEntity account,
                         MailboxEntity srcMailbox,
                         String targetMailboxServerId,
                         String folderName,
                         DomainFactory domainFactory) {
        super(context, domainFactory, service);
        mAccount = account;
        mMailbox = srcMailbox;
        mTargetMailboxServerId = targetMailboxServerId;
        mFolderName = folderName;

        // Falls back to the literal "unknown" when there is no service or the service has no
        // account, so the field is never null after construction.
        if (service != null && service.mAccount != null) {
            mRequiredAccountName = service.mAccount.getEmailAddress();
        } else {
            mRequiredAccountName = "unknown";
        }
    }

    @Override
    public boolean isTrySyncAtException(Exception e) {
        return false;
    }

    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        FolderUpdateElement folderSync = (FolderUpdateElement) topLevelElement;
        StatusElement status = folderSync.mStatus;

        // A reply without Status cannot be classified, so it is logged with its full schema dump
        // and turned into an EASResponseException instead of a returned status.
        if (status == null) {
            LogTimber.tag(TAG).e("invalid schema.\n" + folderSync.toSchemaString());
            throw new EASResponseException("Null Sync status.");
        }

        int statusValue = status.enumValue();
        // Only a success status with a non-empty SyncKey changes local data: the repository moves
        // the mailbox to the target parent and receives the new key. A success with a missing or
        // empty key leaves local state untouched.
        if (statusValue == StatusElement.SUCCESS.enumValue()) {
            if (folderSync.mSyncKey != null) {
                String syncKey = folderSync.mSyncKey.value();
                if (!TextUtils.isEmpty(syncKey)) {
                    mMailboxRepository.moveMailbox(mAccount, mMailbox, mTargetMailboxServerId, syncKey);
                }
            }
        }

       // Every status, success or not, goes back to the caller unchanged, so the caller must
       // interpret non-success codes.
       return statusValue;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {
        // The FolderUpdate needs the account's current folder sync key. When that key is empty or
        // the literal "0", the job refuses with UnSupportedJobException before any network client
        // is created.
        if (TextUtils.isEmpty(mAccount.getSyncKey()) || "0".equals(mAccount.getSyncKey())) {
            throw new Exceptions.UnSupportedJobException();
        }

        String parentServerId = mTargetMailboxServerId;

        // The request carries the moved folder's own server id plus the target as ParentId, and
        // passing mFolderName as DisplayName lets the same command keep or change the name.
        FolderUpdateElement element = new FolderUpdateElement(
                new SyncKeyElement(mAccount.getSyncKey()),
                new ServerIdElement(mMailbox.getServerId()),
                new ParentIdElement(parentServerId),
                new DisplayNameElement(mFolderName));

        CommandFolderUpdate cmd = new CommandFolderUpdate(
                mNetworkManager.createHttpClient(prop),
                getFileManager(),
                element);
        return cmd;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {
        TopLevelElement top = null;

        // The cast assumes the response came from a CommandFolderUpdate; any other response type
        // throws ClassCastException.
        ResponseFolderUpdate r = (ResponseFolderUpdate) response;
        top = r.getTopElement();
        if (top == null) {
            throw new EASResponseException("Empty response.");
        }

        return parseElement(top);
    }
}
