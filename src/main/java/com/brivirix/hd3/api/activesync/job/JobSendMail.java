/*
 * Sends an RFC822 message to the server through one of two commands chosen by protocol version.
 * The first constructor always uses the older CommandSendMail with the file and save flag. The
 * second asks isAboveVer14 about serviceVer and, when true, builds a SendMailElement with client
 * id, save flag, MIME path, account id and template id for CommandSendMail2010. mIs14Ver selects
 * both the command and how handleResponse reads the reply. Only the newer path yields a numeric
 * status, and status 1 is reported as 0.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSendMail;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSendMail2010;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSendMail;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSendMail2010;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSendMail;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSendMail2010;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.AccountIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ClientIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.MIMEElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SaveInSentItemsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SendMailElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.TemplateIDElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobSendMail extends Job {

    private static final String TAG = "JobSendMail";

    /**
     * Holds the inverse of isSystemWriteTimeoutEnabled and is passed to either command.
     */
    private final boolean mUseNineWriteTimeout;
    private final int mTimeoutSec;
    private boolean mIsSaveInSent = false;
    /**
     * Must match the command that was built, because handleResponse casts request and response by
     * this flag.
     */
    private boolean mIs14Ver = false;
    private final IFile mRFC822File;
    private final SendMailElement mSendMail;
    private final IFile mWbxmlFile;
    private final String mUniqueId;

    /**
     * Leaves the SendMail element, WBXML file and unique id null, so this job always takes the
     * older command.
     */
    public JobSendMail(Context context,
                       CommandNotifier service, AccountEntity account, IFile rfc822File,
                       boolean isSaveInSent, int timeoutSec,
                       final boolean isSystemWriteTimeoutEnabled,
                       final DomainFactory domainFactory) {
        super(context, domainFactory, service);
        mIsSaveInSent = isSaveInSent;
        mRFC822File = rfc822File;
        mTimeoutSec = timeoutSec;
        mUseNineWriteTimeout = !isSystemWriteTimeoutEnabled;
        mIs14Ver = false;
        mSendMail = null;
        mWbxmlFile = null;
        mUniqueId = null;
    }

    public  JobSendMail(Context context,
                CommandNotifier service, IFile rfc822File, IFile wbxmlFile,
                final String accountId,
                final String rmTemplateId,
                final String uniqueId,
                double serviceVer, boolean isSaveInSent,
                int timeoutSec, boolean isSystemWriteTimeoutEnabled,
                final DomainFactory domainFactory) {
        super(context, domainFactory, service);
        mIsSaveInSent = isSaveInSent;
        // Decided once at construction; every later choice between the two commands follows this
        // value.
        mIs14Ver = isAboveVer14(serviceVer);
        mRFC822File = rfc822File;
        // Must be set before makeSendMail, which reads mUniqueId for the ClientId element; moving
        // it later would send a null client id.
        mUniqueId = uniqueId;
        mTimeoutSec = timeoutSec;
        mUseNineWriteTimeout = !isSystemWriteTimeoutEnabled;

        // The element and WBXML file are kept only on the newer path; the older command needs just
        // the RFC822 file.
        if (mIs14Ver) {
            mSendMail = makeSendMail(accountId, rfc822File, rmTemplateId);
            mWbxmlFile = wbxmlFile;
        } else {
            mSendMail = null;
            mWbxmlFile = null;
        }
    }

    /**
     * Reads mime's absolute path, so on the newer path rfc822File must be non-null at
     * construction.
     */
    private SendMailElement makeSendMail(final String accountId, IFile mime, final String rmTemplateId) {
        SendMailElement sm = null;
        sm = new SendMailElement(
            ClientIdElement.createInstance(mUniqueId),
            SaveInSentItemsElement.createInstance(mIsSaveInSent),
            MIMEElement.createInstance(mime.getAbsolutePath()),
            AccountIdElement.createInstance(accountId),
            TemplateIDElement.createInstance(rmTemplateId));
        return sm;
    }

    @Override
    protected EASCommandBase makeupEASCommand(final Properties prop)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {

        // make up command

        if (!mIs14Ver && mRFC822File == null) {
            // The older command sends the RFC822 file directly and cannot be built without it.
            throw new IllegalArgumentException("RFC822File should not be NULL.");
        }
        if (mIs14Ver && mSendMail == null) {
            // The newer command sends the prebuilt element, which exists only when the version
            // check passed.
            throw new IllegalArgumentException("SendMail should not be NULL.");
        }

        if (mIs14Ver) {
            CommandSendMail2010 command = new CommandSendMail2010(mNetworkManager.createHttpClient(prop),
                    getFileManager(), mSendMail, mRFC822File, mWbxmlFile, mTimeoutSec, mUseNineWriteTimeout);
            return command;

        } else {
            CommandSendMail command = new CommandSendMail(mNetworkManager.createHttpClient(prop),
                    getFileManager(), mRFC822File, mIsSaveInSent, mTimeoutSec, mUseNineWriteTimeout);
            return command;
        }
    }

    @Override
    protected int handleResponse(final EASRequest request, final EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EASClientException {

        // Stays 0 for the older path and when the newer reply has no status or an empty one.
        int status = 0;
        if (mIs14Ver) {
            RequestSendMail2010 requestSendMail = (RequestSendMail2010) request;
            ResponseSendMail2010 responseSendMail = (ResponseSendMail2010) response;
            assert (requestSendMail != null);
            assert (responseSendMail != null);

            // sanity checks
            StatusElement stat = responseSendMail.getStatus();
            if (stat != null) {
                String value = stat.value();
                if (!TextUtils.isEmpty(value)) {
                    // The status text is parsed as an integer, so non-numeric text throws
                    // NumberFormatException.
                    status = Integer.valueOf(value);
                }
            }
        } else {
            RequestSendMail requestSendMail = (RequestSendMail) request;
            ResponseSendMail responseSendMail = (ResponseSendMail) response;
            assert (requestSendMail != null);
            assert (responseSendMail != null);

            // nothing to do...
        }

        // For example, status "1" returns 0 while "3" returns 3, so callers see 0 for success on
        // both paths.
        if (status == 1) {
            status = 0; // treat as OK
        }

        return status;
    }

    @Override
    public int parseElement(TopLevelElement element)
            throws EASResponseException {
        // Ignores the element; this job's outcome comes from handleResponse instead.
        return 0;
    }
}
