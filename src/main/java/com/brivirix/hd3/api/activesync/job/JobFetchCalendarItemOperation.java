/*
 * Fetches a calendar item with an EAS ItemOperations command, leaving both the request element and
 * the reading of the result to a JobFetchCalendarItemDelegate built from the account, mailbox,
 * message and host auth. makeupEASCommand asks the delegate for the element and wraps it in a
 * command, and handleResponse passes the response's top element to parseElement, whose value
 * becomes the job result. Socket timeouts are the one exception type for which
 * isTrySyncAtException answers false.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandItemOperations;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseItemOperations;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.delegate.JobFetchCalendarItemDelegate;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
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

public class JobFetchCalendarItemOperation extends  Job {
    private static final String TAG = JobFetchCalendarItemOperation.class.getSimpleName();
    /**
     * Holds every calendar-specific piece of state; this job only moves elements between the
     * delegate and the network layer.
     */
    private JobFetchCalendarItemDelegate mDelegate;

    /**
     * Make {@link Job}
     */
    public JobFetchCalendarItemOperation(final Context context, final CommandNotifier handler, final AccountEntity account, final MailboxEntity inbox2, MessageEntity message, HostAuthEntity hostAuth, DomainFactory factory) throws IOException {
        super(context, factory, handler);
        // The delegate is created once, so the same message and mailbox are used on every attempt
        // of this job.
        mDelegate = new JobFetchCalendarItemDelegate(factory, account, inbox2, message, hostAuth);
    }

    /**
     * Returns false only for SocketTimeoutException; any other exception, including other socket
     * errors such as SocketException, returns true.
     */
    @Override
    public boolean isTrySyncAtException(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return false;
        }

        return true;
    }

    @Override
    public int parseElement(TopLevelElement elements) throws EASResponseException {
        // The delegate's int is returned unchanged and becomes handleResponse's result.
        return mDelegate.parseElement(elements);
    }

    /**
     * 델리게이트가 구성한 요소로 ItemOperations 명령을 생성한다.
     */
    @Override
    protected EASCommandBase makeupEASCommand(Properties requestProperties)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        // The cast needs the delegate to return an ItemOperationsElement; any other element type
        // throws ClassCastException here.
        final ItemOperationsElement ele = (ItemOperationsElement) mDelegate.makeElement();
        CommandItemOperations command = new CommandItemOperations(mNetworkManager.createHttpClient(requestProperties), getFileManager(), ele, null);

        return command;
    }

    /**
     * 요청 처리 결과를 기반으로 한 작업 결과 처리를 하는 곳이다.
     *
     * @return parseElement 결과
     */
    @Override
    protected int handleResponse(EASRequest aRequest, EASResponse aResponse) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        // These casts rely on makeupEASCommand having built an ItemOperations command, whose
        // request and response carry these types.
        RequestItemOperations request = (RequestItemOperations) aRequest;
        ResponseItemOperations response = (ResponseItemOperations) aResponse;
        assert request != null;
        assert response != null;
        ItemOperationsElement ele = response.getTopElement();
        // A response with no top element becomes an EASResponseException instead of a null passed
        // to the delegate.
        if (ele == null) {
            throw new EASResponseException("Empty ItemOperations response.");
        } else {
            return parseElement(ele);
        }
    }
}
