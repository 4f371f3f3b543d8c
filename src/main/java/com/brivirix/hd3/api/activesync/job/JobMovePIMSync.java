/*
 * Moves PIM items to a destination mailbox with an ActiveSync MoveItems command, with all item
 * handling in a JobMovePIMSyncDelegates instance built in the constructor. makeupEASCommand wraps
 * the delegate's element in a CommandMoveItems. handleResponse checks that the reply has a top
 * element and passes it through parseElement to the delegate, which returns the status. getResult
 * and isRetry read state held by the same delegate object that parsed the response.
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
import com.brivirix.hd3.api.base.Assert;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.delegate.JobMovePIMSyncDelegates;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.model.PIMInfo;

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

public class JobMovePIMSync extends Job {
    private static final String TAG = JobMoveSync.class.getSimpleName();

    /**
     * Holds the job's inputs (account, items, destination, retry flag, mode) and the per-item
     * results; this class keeps none of them itself.
     */
    private final JobMovePIMSyncDelegates delegates;

    public JobMovePIMSync(Context context, CommandNotifier service,
                          AccountEntity account,
                          List<PIMInfo> messages,
                          MailboxEntity dstMailBox,
                          boolean canRetry,
                          int mode,
                          DomainFactory domainFactory) {
        super(context, domainFactory, service);

        this.delegates = new JobMovePIMSyncDelegates(context, service,
                account, messages, dstMailBox, canRetry, mode, domainFactory);
    }

    /**
     * Returns the delegate's map keyed by string with a Boolean per entry, as the delegate builds
     * it; this method adds nothing.
     */
    public HashMap<String, Boolean> getResult() {
        return delegates.getResult();
    }

    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        return delegates.parseElement(topLevelElement);
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException,
            SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
            IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // The delegate's element is cast to MoveItemsElement, so a different element type throws
        // ClassCastException here before any command is built.
        MoveItemsElement element = (MoveItemsElement) delegates.makeElement();

        CommandMoveItems cmd = new CommandMoveItems(mNetworkManager.createHttpClient(prop),
                getFileManager(), element);

        return cmd;
    }

    /**
     * True only for the eight mode values listed; every other value, including zero or negatives,
     * gives false.
     */
    private boolean isSupportPIM(int mode) {
        return mode == 73
                || mode == 72
                || mode == 71
                || mode == 67
                || mode == 70
                || mode == 65
                || mode == 80
                || mode == 66
                ;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {
        RequestMoveItems req = (RequestMoveItems) request;
        ResponseMoveItems r = (ResponseMoveItems) response;

        Assert.assertNotNull(req);
        Assert.assertNotNull(r);

        MoveItemsElement moveItems = r.getTopElement();
        // A reply without a top element is logged as a warning tagged with the delegate's account
        // id and reported as EASResponseException rather than as a status code.
        if (moveItems == null) {
            LogTimber.tag(TAG, delegates.getAccountId()).w("Empty PIMMoveItems response");
            throw new EASResponseException("Empty PIMMoveItems response.");
        }

        return parseElement(moveItems);
    }

    /**
     * Static so a caller can test the int returned by parseElement or handleResponse against the
     * MoveItems success status without a job instance.
     */
    public static boolean isSuccess(int status) {
        return status == StatusElement.SUCCESS.enumValue();
    }

    public boolean isRetry() {
        return delegates.isRetry();
    }
}
