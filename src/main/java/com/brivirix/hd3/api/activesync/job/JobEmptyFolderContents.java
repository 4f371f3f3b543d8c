/*
 * Sends an ItemOperations EmptyFolderContents request for one mailbox and, when the server reports
 * success, removes the mailbox's subfolder records locally. makeupEASCommand wraps the mailbox's
 * server id in a single-entry ItemOperations element, adding a DeleteSubFolders option when
 * requested, and hands it to CommandItemOperations. handleResponse unwraps the reply's top element
 * and passes it to parseElement, which reads the status of the first EmptyFolderContents result.
 * Only a success status triggers the repository's recursive subfolder deletion, followed by
 * fixUpParentKeyWithAccount for the account. Other statuses are logged and returned unchanged.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandItemOperations;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseItemOperations;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.DeleteSubFoldersElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.EmptyFolderContentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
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

public class JobEmptyFolderContents extends Job {
    private static final String TAG = JobEmptyFolderContents.class.getSimpleName();

    // input argument
    private AccountEntity mAccount;
    private MailboxEntity mMailbox;
    /**
     * Used twice: it decides whether the request carries the DeleteSubFolders option, and it is
     * passed on to the repository's recursive delete after a successful reply.
     */
    private boolean mDeleteSubFolders;

    public JobEmptyFolderContents(Context context, CommandNotifier service,
                                  AccountEntity account, MailboxEntity mailbox, boolean deleteSubfolders, DomainFactory domainFactory) throws IOException {
        super(context, domainFactory, service);
        this.mAccount = account;
        this.mMailbox = mailbox;
        this.mDeleteSubFolders = deleteSubfolders;
    }

    /**
     * Returns false for every exception, so a failure of this job is never followed by a sync
     * attempt from here.
     */
    @Override
    public boolean isTrySyncAtException(Exception e) {
        return false;
    }

    /**
     * Passes the account, mDeleteSubFolders and parentId to deleteRecursiveSubfolder with a final
     * argument of false; the includeSelf parameter is not used in the body.
     */
    private void recursiveSubfolder(final long parentId, boolean includeSelf) {
        mMailboxRepository.deleteRecursiveSubfolder(mAccount, mDeleteSubFolders, parentId, false);
    }

    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        ItemOperationsElement itemOperations = (ItemOperationsElement) topLevelElement;

        // A missing top-level status is only logged. The job's result comes from the per-folder
        // status read further down.
        if (itemOperations.mStatus == null) {
            LogTimber.tag(TAG, mAccount.getId()).w("Empty Folder null status");
        } else {
            LogTimber.tag(TAG, mAccount.getId()).i("Empty Folder status: %d", itemOperations.mStatus.enumValue());
        }

        // Without a Response element there is no per-folder result to read, so parsing stops with
        // an exception rather than returning a code.
        if (itemOperations.mResponse == null) {
            throw new EASResponseException("Null ItemOperations (EmptyFolderContents) Response.");
        }

        // Both the EmptyFolderContents array and its first element's status must be present. Only
        // index 0 is read because makeupEASCommand always sends exactly one EmptyFolderContents
        // entry.
        final boolean isNotNullResponse = (itemOperations.mResponse.mEmptyFolderContents != null)
                && (itemOperations.mResponse.mEmptyFolderContents[0].mStatus != null);
        if (isNotNullResponse) {
            EmptyFolderContentsElement emptyFoldercontents = itemOperations.mResponse.mEmptyFolderContents[0];

            final int status = emptyFoldercontents.mStatus.enumValue();
            // The result is compared through enumValue, so any status other than SUCCESS skips the
            // local deletion and only logs the response body.
            if (status == StatusElement.SUCCESS.enumValue()) {
                recursiveSubfolder(mMailbox.getId(), true);
                // Runs after the deletion so that parent keys are adjusted once the removed
                // subfolders are gone.
                mMailboxRepository.fixUpParentKeyWithAccount(mAccount);
            } else {
                LogTimber.tag(TAG).v(" === ItemOperations (EmptyFolderContents) response body === \n", topLevelElement);
            }

            LogTimber.tag(TAG, mAccount.getId()).i("Empty Folder response's status: %d", status);

            // The raw status is returned for both success and failure, leaving the caller to
            // interpret non-success codes.
            return status;
        } else {
            throw new EASResponseException("Null ItemOperations (EmptyFolderContents) status.");
        }
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        // Options stays null when subfolders are to be kept, so the element is built without an
        // options child.
        OptionsElement options = null;
        if (mDeleteSubFolders) {
            DeleteSubFoldersElement deleteSubFolder = new DeleteSubFoldersElement();
            options  = new OptionsElement(deleteSubFolder);
        }
        final EmptyFolderContentsElement emptyFolderContentsItem =
                new EmptyFolderContentsElement(
                        CollectionIdElement.createInstance(mMailbox.getServerId()),
                        options);
        ItemOperationsElement itemOperations = new ItemOperationsElement(new
                EmptyFolderContentsElement[]{emptyFolderContentsItem});
        // The last constructor argument is passed as null.
        CommandItemOperations commandItemOperations = new
                CommandItemOperations(mNetworkManager.createHttpClient(prop),
                getFileManager(),
                itemOperations,
                null);
        return commandItemOperations;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        TopLevelElement top = null;
        ResponseItemOperations responseItemOperations = (ResponseItemOperations) response;
        top = responseItemOperations.getTopElement();

        // A reply with no top element has nothing to parse, so it is reported as an exception
        // instead of reaching parseElement.
        if (top == null) {
            throw new EASResponseException("Empty response.");
        }

        return parseElement(top);
    }
}
