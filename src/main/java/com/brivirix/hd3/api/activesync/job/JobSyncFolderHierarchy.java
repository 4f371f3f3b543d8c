/*
 * Runs a FolderSync request for one account, with request building and response parsing delegated
 * to JobFolderHierarchyDelegate. makeupEASCommand asks the delegate for the request element and
 * wraps it in a CommandFolderSync. handleResponse rejects an empty response and hands the top
 * element to parseElement, which forwards it to the delegate. The CommandInterruptStatus given to
 * the constructor is shared with the delegate and decides whether failures are retried.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandFolderSync;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseFolderSync;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.api.base.protocol.command.CommandInterruptStatus;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.repository.MailboxRepository;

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
 * Job that synchronizes the folder list of one account
 *
 */
public class JobSyncFolderHierarchy extends Job {

    private static final String TAG = "JobSyncFolderHierarchy";

    /**
     * Shared with the delegate; once it reports stopped, exceptions no longer lead to a retry.
     */
    private final CommandInterruptStatus mCommandStatus;

    private JobFolderHierarchyDelegate mDelegate;

    public JobSyncFolderHierarchy(
            Context context,
            AccountEntity account,
            HostAuthEntity hostAuth,
            CommandNotifier interrupter,
            CommandInterruptStatus status,
            JobFolderHierarchyDelegate.Callback onFinishedListener,
            DomainFactory domainFactory) {
        super(context, domainFactory, interrupter);
        mCommandStatus = status;
        mDelegate = new JobFolderHierarchyDelegate(account, hostAuth.getAddress(),
                domainFactory, onFinishedListener, status);
    }

    /**
     * Static pass-through, so callers can clear the task and note folders without building a job.
     */
    public static void clearTaskAndNoteFolder(MailboxRepository mailboxRepo, long accountKey, String email, int color) {
        JobFolderHierarchyDelegate.clearTaskAndNoteFolder(mailboxRepo, accountKey, email, color);
    }

    @Override
    public boolean isIgnoreSecurityHold() {
        // True for every instance, so this job is always flagged to ignore a security hold.
        return true;
    }

    @Override
    public boolean isTrySyncAtException(Exception e) {
        // Retries after any exception, whatever its type, as long as the command status is not
        // stopped.
        if (!mCommandStatus.isStopped()) {
            return true;
        }
        return false;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // The cast relies on the delegate building a FolderSyncElement for this command.
        final FolderSyncElement asFolderSync = (FolderSyncElement) mDelegate.makeElement();
        final CommandFolderSync commandFolderSync = new CommandFolderSync(
                mNetworkManager.createHttpClient(prop),
                getFileManager(),
                asFolderSync);

        return commandFolderSync;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {

        final ResponseFolderSync responseFolderSync = (ResponseFolderSync) response;
        final FolderSyncElement responseElement = responseFolderSync.getTopElement();
        // A response without a top element becomes an EASResponseException instead of reaching the
        // delegate as null.
        if (null == responseElement) {
            LogTimber.tag(TAG).e("Empty FolderSync response.");
            throw new EASResponseException("Empty FolderSync response.");
        }

        return parseElement(responseElement);
    }

    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        // Delegate failures leave only as EASResponseException: one already of that type is
        // rethrown as is, and any other is logged and rewrapped with its message only, without the
        // original cause.
        try {
            return mDelegate.parseElement(topLevelElement);
        } catch (Exception e) {
            if (e instanceof EASResponseException) {
                throw (EASResponseException) e;
            }
            LogTimber.wtf(e);
            throw new EASResponseException(e.getMessage());
        }
    }
}
