/*
 * Moves messages to a destination mailbox with an ActiveSync MoveItems command. Element building,
 * response parsing, per-message results and the retry decision are delegated to a
 * JobMoveSyncDelegates created in the constructor. makeupEASCommand wraps the delegate's element
 * in CommandMoveItems. handleResponse rejects a reply without a top element and otherwise returns
 * the delegate's parsed status. Unlike the PIM variant, no mode is passed to the delegate.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandMoveItems;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestMoveItems;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseMoveItems;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.delegate.JobMoveSyncDelegates;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.model.MoveMessageInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobMoveSync extends Job {
    private static final String TAG = JobMoveSync.class.getSimpleName();

    /**
     * Holds the account, messages, destination mailbox and retry flag given to the constructor,
     * and all protocol work goes through it.
     */
    private JobMoveSyncDelegates mDelegate;

    public JobMoveSync(Context context, CommandNotifier service,
            AccountEntity account,
            List<MoveMessageInfo> messages,
            MailboxEntity dstMailBox,
            boolean canRetry,
            DomainFactory domainFactory) {
        super(context, domainFactory, service);

        mDelegate = new JobMoveSyncDelegates(context, service, account, messages, dstMailBox, canRetry, domainFactory);
    }

    /**
     * Reads the delegate's results map, keyed by string with a Boolean per entry.
     */
    public HashMap<String, Boolean> getResult() {
        return mDelegate.getResults();
    }

    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        return mDelegate.parseElement(topLevelElement);
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException,
            SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
            IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // The cast to MoveItemsElement throws ClassCastException if the delegate builds another
        // element type. Nothing is sent from here; the command is only returned.
        CommandMoveItems cmd = new CommandMoveItems(mNetworkManager.createHttpClient(prop),
                getFileManager(), (MoveItemsElement) mDelegate.makeElement());
        return cmd;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {
        RequestMoveItems req = (RequestMoveItems) request;
        ResponseMoveItems r = (ResponseMoveItems) response;

        // These are Java assert statements, so they run only when assertions are enabled.
        // Otherwise a null request or response is not caught here, and a null response fails at
        // getTopElement.
        assert req != null;
        assert r != null;

        MoveItemsElement moveItems = r.getTopElement();
        // An empty reply is logged with the delegate's account id and surfaced as
        // EASResponseException instead of a status code.
        if (moveItems == null) {
            LogTimber.tag(TAG, mDelegate.getAccountId()).w("Empty MoveItems response");
            throw new EASResponseException("Empty MoveItems response.");
        }

        return parseElement(moveItems);
    }

    /**
     * Compares against the MoveItems success status, so it applies to the value returned by
     * parseElement and handleResponse.
     */
    public static boolean isSuccess(int status) {
        return status == StatusElement.SUCCESS.enumValue();
    }

    public boolean isRetry() {
        return mDelegate.isRetry();
    }

}
