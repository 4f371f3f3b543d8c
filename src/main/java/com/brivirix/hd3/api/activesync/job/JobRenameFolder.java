/*
 * Renames a folder on the server with an ActiveSync FolderUpdate command, then mirrors the new
 * name and the folder sync key locally. makeupEASCommand sends the account's current folder sync
 * key, the mailbox server id, its parent id and the new display name. handleResponse passes the
 * response's top element to parseElement. On success with a non-empty sync key, parseElement
 * stores the display name on the mailbox entity and in the repository, then the new key on the
 * account, and returns the raw status value. The account and mailbox objects passed in are changed
 * in place.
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

public class JobRenameFolder extends Job {
    private static final String TAG = "JobRenameFolder";

    private AccountEntity mAccount;
    private MailboxEntity mMailbox;
    private String mDisplayName;

    /**
     * Email address of the operation's account, or "unknown" when the operation or its account is
     * null.
     */
    private String mRequiredAccountName;

    public JobRenameFolder(Context context, EasOperation service, AccountEntity account, MailboxEntity mailbox,
                           String newDisplayName, DomainFactory domainFactory) {
        super(context, domainFactory, service);

        mDisplayName = newDisplayName;
        mAccount = account;
        mMailbox = mailbox;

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
    public int parseElement(TopLevelElement te) throws EASResponseException {
        FolderUpdateElement fu = (FolderUpdateElement) te;
        StatusElement ie = fu.mStatus;
        if (ie == null) {
            LogTimber.tag(TAG).e("invalid schema.\n" + fu.toSchemaString());
            throw new EASResponseException("Null Sync status.");
        }

        // The raw enum value is returned in every case, so the caller sees the exact server
        // status, not just success or failure.
        int status = ie.enumValue();
        if (status == StatusElement.SUCCESS.enumValue()) {
            if (fu.mSyncKey != null) {
                final String syncKey = fu.mSyncKey.value();
                // A success that carries no or an empty sync key leaves the local name unchanged
                // as well.
                if (!TextUtils.isEmpty(syncKey)) {
                    // The finally block saves the server's new sync key even if the name update
                    // throws, so later hierarchy requests use the key the server issued instead of
                    // a stale one.
                    try {
                        mMailbox.setDisplayName(mDisplayName);
                        mMailboxRepository.updateDisplayName(mMailbox, mDisplayName);
                    } finally {
                        // The account is written only when the key actually differs from the
                        // stored one.
                        if (!TextUtils.isEmpty(syncKey) && !TextUtils.equals(mAccount.getSyncKey(), syncKey)) {
                            mAccount.setSyncKey(syncKey);
                            mAccountRepository.updateFolderSyncStatus(mAccount, syncKey, null);
                        }
                    }
                }
            }
        }

        return status;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // An empty or "0" folder sync key makes the job refuse with UnSupportedJobException before
        // any request is built.
        if (TextUtils.isEmpty(mAccount.getSyncKey()) || "0".equals(mAccount.getSyncKey())) {
            throw new Exceptions.UnSupportedJobException();
        }

        FolderUpdateElement fe;

        // Falls back to "0" as the parent id when the mailbox has no parent server id.
        String parentServerId = "0";
        if (!TextUtils.isEmpty(mMailbox.getParentServerId())) {
            parentServerId = mMailbox.getParentServerId();
        }

        fe = new FolderUpdateElement(
                new SyncKeyElement(mAccount.getSyncKey()),
                new ServerIdElement(mMailbox.getServerId()),
                new ParentIdElement(parentServerId),
                new DisplayNameElement(mDisplayName)
        );

        final CommandFolderUpdate cmd = new CommandFolderUpdate(mNetworkManager.createHttpClient(prop),
                getFileManager(), fe);
        return cmd;
    }

    @Override
    protected int handleResponse(EASRequest req, EASResponse resp)
            throws EASResponseException,
            Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {
        TopLevelElement te = null;

        ResponseFolderUpdate fu = (ResponseFolderUpdate) resp;

        te = fu.getTopElement();

        // A response without a top element is thrown rather than handed to parseElement, whose
        // cast would otherwise receive null.
        if (te == null) {
            throw new EASResponseException("Empty response.");
        }

        return parseElement(te);
    }
}
