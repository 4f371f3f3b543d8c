/*
 * Deletes a folder by asking the server to move it under the trash folder, then removes the local
 * mailbox once the server agrees. makeupEASCommand sends a FolderUpdate with the account's current
 * sync key, the folder's server id, the trash folder's server id as the new parent, and the given
 * display name. handleResponse passes the response's top element to parseElement. On success with
 * a non-empty sync key, parseElement calls the mailbox repository's deleteMailbox with the
 * account, the mailbox and the new key. The server's status code is returned whether or not
 * anything changed locally.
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

/**
 * Deletes a folder by moving it into the trash folder on the Exchange server.
 */
public class JobDeleteFolder extends Job {
    private static final String TAG = "JobDeleteFolder";
    /**
     * The folder being moved. Its server id identifies it in the request, and the same entity is
     * passed to deleteMailbox on success.
     */
    private MailboxEntity mMailbox;
    /**
     * Display name sent with the update, so the folder's name is stated in the same request that
     * moves it.
     */
    private String mFolderName;
    private AccountEntity mAccount;
    /**
     * The destination folder. Only its server id is used, as the new parent id.
     */
    private MailboxEntity mTrashMailbox;
    private String mRequiredAccountName;

    /**
     * Create an operation that moves a folder into the trash folder
     * @param service the EAS service requesting the operation
     */
    public JobDeleteFolder(Context context, EasOperation service, AccountEntity account, MailboxEntity mailbox, MailboxEntity trashMailbox, String folderName, DomainFactory domainFactory) {
        super(context, domainFactory, service);
        mAccount = account;
        mMailbox = mailbox;
        mTrashMailbox = trashMailbox;
        mFolderName = folderName;

        // The account label comes from the service's account, not the account parameter, and falls
        // back to a placeholder when either is null.
        if (service != null && service.mAccount != null) mRequiredAccountName = service.mAccount.getEmailAddress();
        else mRequiredAccountName = "unknown";
    }

    /**
     * Answers false for any exception, so this job never takes the base job's sync-on-exception
     * path.
     */
    @Override
    public boolean isTrySyncAtException(Exception e) {
        return false;
    }

    /**
     * Reads the FolderUpdate result. A missing status is treated as a malformed response: the
     * schema dump is logged and an exception is thrown. Otherwise the status is compared as an int
     * against the SUCCESS enum value.
     */
    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        final FolderUpdateElement folderUpdate = (FolderUpdateElement) topLevelElement;
        final StatusElement asStatus = folderUpdate.mStatus;

        if (asStatus == null) {
            final String log = "invalid schema.\n" + folderUpdate.toSchemaString();
            LogTimber.tag(TAG).e(log);
            throw new EASResponseException("Null Sync status.");
        }

        final int status = asStatus.enumValue();
        if (status == StatusElement.SUCCESS.enumValue() && folderUpdate.mSyncKey != null) {
            String syncKey = folderUpdate.mSyncKey.value();
            // An empty key leaves the local mailbox untouched even when the status is success,
            // because the repository receives the deletion and the new key together.
            if (!TextUtils.isEmpty(syncKey)) {
                mMailboxRepository.deleteMailbox(mAccount, mMailbox, syncKey);
            }
        }
        return status;
    }

    /**
     * Refuses accounts with no usable hierarchy sync key (empty or "0") by throwing
     * UnSupportedJobException before any request is built.
     */
    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        if (TextUtils.isEmpty(mAccount.getSyncKey()) || "0".equals(mAccount.getSyncKey())) {
            throw new Exceptions.UnSupportedJobException();
        }

        // Requires mTrashMailbox to be non-null. Its server id becomes the new parent, which is
        // what turns this update into a move to trash.
        final String parentServerId = mTrashMailbox.getServerId();

        final FolderUpdateElement folderUpdate = new FolderUpdateElement(
                new SyncKeyElement(mAccount.getSyncKey()),
                new ServerIdElement(mMailbox.getServerId()),
                new ParentIdElement(parentServerId),
                new DisplayNameElement(mFolderName));

        final CommandFolderUpdate command = new CommandFolderUpdate(mNetworkManager.createHttpClient(prop), getFileManager(), folderUpdate);
        return command;
    }

    /**
     * Casts to the FolderUpdate response type and rejects a missing top element as an empty
     * response before parsing.
     */
    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        TopLevelElement topLevelElement = null;
        final ResponseFolderUpdate responseFolderUpdate = (ResponseFolderUpdate) response;
        topLevelElement = responseFolderUpdate.getTopElement();
        if (topLevelElement == null) {
            throw new EASResponseException("Empty response.");
        }
        return parseElement(topLevelElement);
    }
}
