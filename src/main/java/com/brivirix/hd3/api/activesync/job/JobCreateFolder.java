/*
 * Creates a folder on the ActiveSync server and mirrors it as a local mailbox row.
 * makeupEASCommand runs first: it refuses to run without a usable account sync key, then builds a
 * FolderCreate request from that key, the parent id, the display name and a mapped folder type.
 * When the server answers, handleResponse unwraps the top element and hands it to parseElement. On
 * a success status that carries a sync key, parseElement inserts the new mailbox through the
 * mailbox repository and then stores the returned sync key on the account, so the next hierarchy
 * request starts from the key the server just issued. The returned int is the server's status
 * code.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandFolderCreate;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseFolderCreate;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.DisplayNameElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderCreateElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.ParentIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.TypeElement;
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
 * Sends a "Folder create" request to the Exchange server and stores the created folder locally.
 */
public class JobCreateFolder extends Job {
    private static final String TAG = "JobCreateFolder";
    private String mDisplayName;
    private int mMailboxType;
    /**
     * Server id of the parent folder. An empty or null value given to the constructor becomes "0",
     * which makeupEASCommand sends as the parent and parseElement treats as "no parent".
     */
    private String mParentServerId;
    /**
     * Its sync key is sent with the request and replaced after a successful response.
     * makeupEASCommand and parseElement dereference it without a null check, so it must be
     * non-null by the time the command is built.
     */
    private AccountEntity mAccount;
    private String mRequiredAccountName;

    /**
     * Create an operation, to allow remote creation of folders
     * @param service the EAS service requesting the operation
     * @param account the account hosting the folder
     * @param parentServerId the id of the parent folder
     * @param displayName the display name for the new folder
     * @param mailboxType the mailbox type for the folder
     */
    public JobCreateFolder(Context context, CommandNotifier service, AccountEntity account, String parentServerId, String displayName,
            int mailboxType, DomainFactory domainFactory) {
        super(context, domainFactory, service);
        mDisplayName = displayName;
        mMailboxType = mailboxType;
        mAccount = account;
        mParentServerId = parentServerId;
        // Substituting "0" for a missing parent lets later code call equals without a null check.
        // For example, a null parentServerId becomes "0", and the created mailbox then gets no
        // parent server id.
        if (TextUtils.isEmpty(mParentServerId)) {
            mParentServerId = "0";
        }
        // Falls back to a placeholder label when no account is supplied.
        if (account != null) mRequiredAccountName = account.getEmailAddress();
        else mRequiredAccountName = "unknown";
    }

    /**
     * Answers false for any exception, so this job declines the base job's sync-on-exception path.
     */
    @Override
    public boolean isTrySyncAtException(Exception e) {
        return false;
    }

    /**
     * Turns the FolderCreate response into local state and returns the raw status code. A missing
     * status means the response did not match the schema, so it is logged with a schema dump and
     * raised as an exception instead of returned as a code. Only SUCCESS with a sync key present
     * touches storage; any other status is returned unchanged.
     */
    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        final FolderCreateElement folderCreate = (FolderCreateElement) topLevelElement;
        final StatusElement status = folderCreate.mStatus;

        if (status == null) {
            final String log = "invalid schema.\n" + folderCreate.toSchemaString();
            LogTimber.tag(TAG).e(log);
            throw new EASResponseException("Null Sync status.");
        }

        if (status == StatusElement.SUCCESS && folderCreate.mSyncKey != null) {
            String syncKey = folderCreate.mSyncKey.value();
            String serverId = null;
            if (folderCreate.mServerId != null) {
                serverId = folderCreate.mServerId.value();
            }


            // The finally block advances the account's sync key even if building or inserting the
            // mailbox throws, because the key arrived with a success status.
            try {
                // The row needs both the new key and the server-assigned folder id. With a success
                // status but no server id, no mailbox is stored, yet the sync key is still updated
                // below.
                if (!TextUtils.isEmpty(syncKey) && !TextUtils.isEmpty(serverId)) {
                    final MailboxEntity mailbox = mMailboxRepository.createEmptyMailbox();
                    mailbox.setAccountKey(mAccount.getId());
                    mailbox.setServerId(serverId);
                    mailbox.setFlagVisible(mailbox.getType() < 64);
                    mailbox.setDisplayName(mDisplayName);
                    mailbox.setSyncInterval(0);
                    mailbox.setType(mMailboxType);
                    // The "0" set in the constructor stands for a top-level folder, so in that
                    // case the parent id is left unset on the row.
                    if (!mParentServerId.equals("0")) {
                        mailbox.setParentServerId(mParentServerId);
                    }
                    mMailboxRepository.createFolder(mailbox);
                }



            } finally {
                // Writes the key only when it differs from the stored one, which avoids a
                // repository update when the server repeats the current key.
                if (!TextUtils.isEmpty(syncKey) && !TextUtils.equals(mAccount.getSyncKey(), syncKey)) {
                    mAccountRepository.updateSyncKey(mAccount, syncKey);
                }
            }
        }
        // The status code is returned for success and failure alike.
        return status.enumValue();
    }

    /**
     * An account whose sync key is empty or "0" has no folder-hierarchy state to send, so the job
     * is rejected with UnSupportedJobException before any request is built.
     */
    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        if (TextUtils.isEmpty(mAccount.getSyncKey()) || "0".equals(mAccount.getSyncKey())) {
            throw new Exceptions.UnSupportedJobException();
        }
        // The local type is mapped through getUserCreateFolderType to the code sent to the server,
        // while parseElement stores the unmapped mMailboxType on the new row.
        int type = MailboxEntity.getUserCreateFolderType(mMailboxType);
        final FolderCreateElement folderCreate = new FolderCreateElement(new SyncKeyElement(mAccount.getSyncKey()),
                new ParentIdElement(mParentServerId),
                new DisplayNameElement(mDisplayName),
                TypeElement.getInstance(type));

        // The command is built with an HTTP client that the network manager configures from prop,
        // plus the base job's file manager.
        final CommandFolderCreate command = new CommandFolderCreate(mNetworkManager.createHttpClient(prop), getFileManager(), folderCreate);
        return command;
    }

    /**
     * Casts the generic response to the FolderCreate type. A null top element is reported as an
     * empty-response exception before parsing begins.
     */
    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        TopLevelElement topLevelElement = null;
        final ResponseFolderCreate responseFolderCreate = (ResponseFolderCreate) response;
        topLevelElement = responseFolderCreate.getTopElement();
        if (topLevelElement == null) {
            throw new EASResponseException("Empty response.");
        }
        return parseElement(topLevelElement);
    }
}
