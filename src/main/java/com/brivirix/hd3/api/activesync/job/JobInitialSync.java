/*
 * Sync job subclass of JobSyncProxy. It has a constructor and one override. The constructor passes
 * every argument to JobSyncProxy, which may throw IOException. The makeupSyncCommand override
 * builds no command. Any call to it, whatever its arguments, ends by throwing
 * Exceptions.UnSupportedJobException.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncKeyElement;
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

public class JobInitialSync extends JobSyncProxy {
    /**
     * The account, mailbox and server id are handed to the proxy base class unchanged; this class
     * keeps no state of its own.
     */
    public JobInitialSync(Context context,
            CommandNotifier commandNotifier,
            BaseJobSyncAdapter target,
            String serverId,
            AccountEntity account,
            MailboxEntity mailbox,
            DomainFactory factory) throws IOException {
        super(context, commandNotifier, target, serverId, account, mailbox, factory);
    }

    @Override
    protected EASCommandBase makeupSyncCommand(Properties props,
            BaseJobSyncAdapter target, SyncKeyElement syncKey,
            ClassElement targetClass, CollectionIdElement targetId)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {
        // Thrown on every call before the sync key, class or collection id are read, so callers
        // must handle UnSupportedJobException for this job.
        throw new Exceptions.UnSupportedJobException();
    }
}
