/*
 * Renames an ActiveSync folder and sets its parent with a FolderUpdate request, then applies the
 * same change locally once the server accepts it. makeupEASCommand checks that the account has a
 * usable hierarchy sync key and works out the parent server id. It then wraps the sync key, folder
 * id, parent id and new name into a command. handleResponse checks that the reply has a top
 * element and hands it to parseElement. parseElement reads the status and updates the stored
 * folder only on success with a non-empty sync key. The status number goes back to the caller
 * whether or not the local folder changed.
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

public class JobUpdateFolder extends Job {

    private static final String TAG = "JobRenameFolder";

    private String mDisplayName;
    private MailboxEntity mMailbox;
    private MailboxEntity mParentMailbox;
    private AccountEntity mAccount;

    private String mRequiredAccountName;

    /**
     * Keeps the folder to change, its new parent (null means top level) and the new name. The
     * account name falls back to "unknown" when the operation or its account is null, so
     * construction itself does not fail on a missing operation.
     */
    public JobUpdateFolder(Context context, EasOperation service, AccountEntity account, MailboxEntity mailbox, MailboxEntity parentMailbox, String newDisplayName, DomainFactory factory) {
        super(context, factory, service);

        mDisplayName = newDisplayName;
        mAccount = account;
        mMailbox = mailbox;
        mParentMailbox = parentMailbox;

        if (service == null || service.mAccount == null) {
            mRequiredAccountName = "unknown";
        } else {
            mRequiredAccountName = service.mAccount.getEmailAddress();
        }
    }

    /**
     * Returns false for every exception, so no failure of this job is flagged for a follow-up
     * sync.
     */
    @Override
    public boolean isTrySyncAtException(Exception e) {
        return false;
    }

    /**
     * Called from handleResponse with the reply's top element, which is cast to
     * FolderUpdateElement. A missing status is logged with the whole element and raised as
     * EASResponseException. A non-success status, or success without a sync key, leaves local data
     * untouched and just returns the status.
     */
    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        FolderUpdateElement folderUpdate = (FolderUpdateElement)topLevelElement;

        StatusElement asStatus = folderUpdate.mStatus;
        if (asStatus == null) {
            LogTimber.tag(TAG).e("invalid schema.\n" + folderUpdate.toSchemaString());
            throw new EASResponseException("Null Sync status.");
        }
        int status = asStatus.enumValue();
        // On success the folder takes its new name and parent here, and the reply's new hierarchy
        // sync key is stored with them.
        if (status == StatusElement.SUCCESS.enumValue() && folderUpdate.mSyncKey != null
                && !TextUtils.isEmpty(folderUpdate.mSyncKey.value())) {
            mMailboxRepository.updateDisplayName(mMailbox, mDisplayName);
            // Uses the same parent rule as makeupEASCommand, so the stored parent matches the
            // ParentId that was sent. A null parent or a blank parent id both become "0".
            mMailboxRepository.moveMailbox(mAccount, mMailbox, mParentMailbox == null
                    || TextUtils.isEmpty(mParentMailbox.getServerId()) ? "0" : mParentMailbox.getServerId(),
                    folderUpdate.mSyncKey.value());
        }
        return status;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties protocolVersionProperty) throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        // An empty or "0" hierarchy sync key means no folder sync has completed yet, so the job is
        // rejected with UnSupportedJobException instead of sending a request the server would
        // refuse.
        if (TextUtils.isEmpty(mAccount.getSyncKey()) || "0".equals(mAccount.getSyncKey())) {
            throw new Exceptions.UnSupportedJobException();
        }

        // "0" is the ActiveSync ParentId for the top level. No parent gives "0", a parent with a
        // blank id also gives "0", and a parent with id "5" gives "5".
        String parentServerId = "0";
        if (mParentMailbox != null) {
            parentServerId = mParentMailbox.getServerId();
            if (TextUtils.isEmpty(parentServerId)) {
                parentServerId = "0";
            }
        }

        FolderUpdateElement folderUpdate = new FolderUpdateElement(
                new SyncKeyElement(mAccount.getSyncKey()),
                new ServerIdElement(mMailbox.getServerId()),
                new ParentIdElement(parentServerId),
                new DisplayNameElement(mDisplayName)
        );

        CommandFolderUpdate cmd = new CommandFolderUpdate(
                mNetworkManager.createHttpClient(protocolVersionProperty),
                getFileManager(),
                folderUpdate
        );

        return cmd;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        TopLevelElement top = null;

        ResponseFolderUpdate responseFolderUpdate = (ResponseFolderUpdate) response;
        top = responseFolderUpdate.getTopElement();

        // A reply without a top element cannot carry a status, so it is treated as a protocol
        // error instead of being parsed.
        if (top == null) {
            throw new EASResponseException("Empty response.");
        }

        return parseElement(top);
    }
}
