/*
 * Supplies the shared sending logic for commands, typed by their request and response classes.
 * Subclasses build the inherited mRequest in their constructors and implement makeupResponse to
 * execute it and fill mResponse. Callers use one of the sendCommand overloads. sendCommand refuses
 * to start an aborted command and wraps makeupResponse in an optional CommandHelper's pre- and
 * post-processing. It turns plain IOExceptions raised after an abort into
 * CanceledRequestException, and calls completed() on every path once the abort check has passed.
 * The nested EASCommand enum records each command's code, name and two timeout values.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.base.exception.CanceledRequestException;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.command.CommandTimeout;
import com.brivirix.hd3.api.base.protocol.command.CommonCommandBase;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public abstract class EASCommandBase<TRequest extends EASRequest, TResponse extends EASResponse> extends CommonCommandBase {
    /**
     * Protected so subclasses can execute their requests with it directly.
     */
    protected final IHttpClient mClient;
    private final FileManager mFileManager;

    /**
     * Timeouts are written as seconds times 1000: SYNC's timeout 3 * 60 * 1000 is 180000, and its
     * disconnect timeout 3 * 60 * 1000 + 30 * 1000 is 210000. The entries with negative codes are
     * listed before SYNC at 0.
     */
    public enum EASCommand implements CommandTimeout {
        OPTIONS(-4, "Options", 30 * 1000, 20 * 1000),
        ACTIVATE(-3, "Activate", 15 * 1000, 20 * 1000),
        AUTODISCOVER(-2, "Autodiscover", 7 * 1000, 7 * 1000),
        NOTIFY(-1, "Notify", 60 * 1000, 2 * 60 * 1000),

        SYNC(0, "Sync", 3 * 60 * 1000, 3 * 60 * 1000 + 30 * 1000),
        SEND_MAIL(1, "SendMail", 3 * 60 * 1000, 20 * 60 * 1000),
        SMART_FORWARD(2, "SmartForward", 3 * 60 * 1000, 20 * 60 * 1000),
        SMART_REPLY(3, "SmartReply", 3 * 60 * 1000, 20 * 60 * 1000),
        GET_ATTACHMENT(4, "GetAttachment", 1 * 60 * 1000, 20 * 60 * 1000),
        GET_HIERARCHY(5, "GetHierarchy", 1 * 60 * 1000, 2 * 60 * 1000),

        CREATE_COLLECTION(6, "CreateCollection", 1 * 60 * 1000, 2 * 60 * 1000),
        DELETE_COLLECTION(7, "DeleteCollection", 1 * 60 * 1000, 2 * 60 * 1000),
        MOVE_COLLECTION(8, "MoveCollection", 1 * 60 * 1000, 2 * 60 * 1000),
        FOLDER_SYNC(9, "FolderSync", 3 * 60 * 1000, 3 * 60 * 1000 + 30 * 1000),
        FOLDER_CREATE(10, "FolderCreate", 3 * 60 * 1000, 3 * 60 * 1000 + 30 * 1000),
        FOLDER_DELETE(11, "FolderDelete", 3 * 60 * 1000, 3 * 60 * 1000 + 30 * 1000),
        FOLDER_UPDATE(12, "FolderUpdate", 3 * 60 * 1000, 3 * 60 * 1000 + 30 * 1000),
        MOVE_ITEMS(13, "MoveItems", 1 * 60 * 1000, 2 * 60 * 1000),
        GET_ITEM_ESTIMATE(14, "GetItemEstimate", 15 * 1000, 45 * 1000),

        MEETING_RESPONSE(15, "MeetingResponse", 1 * 60 * 1000, 2 * 60 * 1000),
        SEARCH(16, "Search", 1 * 60 * 1000, 2 * 60 * 1000),
        SETTINGS(17, "Settings", 1 * 60 * 1000, 2 * 60 * 1000),
        PING(18, "Ping", 30 * 60 * 1000, 30 * 60 * 1000),
        ITEM_OPERATIONS(19, "ItemOperations", 3 * 60 * 1000, 3 * 60 * 1000 + 30 * 1000),
        PROVISION(20, "Provision", 1 * 60 * 1000, 2 * 60 * 1000),
        RESOLVE_RECIPIENTS(21, "ResolveRecipients", 1 * 60 * 1000, 2 * 60 * 1000),
        VALIDATE_CERT(22, "ValidateCert", 1 * 60 * 1000, 2 * 60 * 1000),
        FIND(23, "Find", 1 * 60 * 1000, 2 * 60 * 1000);



        private final byte mCode;
        private final String mName;
        private final int mTimeout;
        private final int mDisconnTimeout;

        EASCommand(int code, String name, int timeout, int disconnTimeout) {
            // The narrowing cast keeps values within -128..127 unchanged, which covers every code
            // listed, -4 through 23.
            mCode = (byte) code;
            mName = name;
            mTimeout = timeout;
            mDisconnTimeout = disconnTimeout;
        }

        public byte code() {
            return mCode;
        }

        public String description() {
            return mName;
        }

        public int timeout() {
            return mTimeout;
        }

        public int disconnectTimeout() {
            return mDisconnTimeout;
        }
    }

    public EASCommandBase(IHttpClient client, FileManager fileManager)
            throws EASClientException, EASVersionException, IOException {
        super();

        // Stored without null checks; getFileManager hands it to subclasses, which pass it to
        // their requests and responses.
        mFileManager = fileManager;
        mClient = client;
    }

    protected final FileManager getFileManager() {
        return mFileManager;
    }

    @Override
	public TRequest getRequest() {
        // Unchecked cast of the inherited mRequest; it holds TRequest as long as subclasses assign
        // only their own request type to it.
        return (TRequest) mRequest;
    }

    @Override
    public TResponse getResponse() throws InterruptedException {
        // Returns the inherited mResponse as it stands, cast unchecked to TResponse, reflecting
        // whatever makeupResponse last stored.
        return (TResponse) mResponse;
    }
    
    /**
     * Implementations notify, execute mRequest and assign mResponse; sendCommand returns that
     * field afterwards.
     */
    protected abstract void makeupResponse(final CommandNotifier notifier)
            throws NxHttpResponseException, SocketException, SocketTimeoutException,
            UnknownHostException, SSLException, ProvisionPolicyException, EASClientException,
            EWSClientException, InterruptedIOException, IOException;

    /**
     * How to send a command
     *
     * @return Response
     */
	
    public TResponse sendCommand(final CommandHelper helper, final CommandNotifier notifier)
            throws EASClientException, EWSClientException, ProvisionPolicyException, IOException {
        // Only evaluated when the JVM runs with assertions enabled; otherwise a null notifier
        // reaches makeupResponse unchecked.
        assert notifier != null;

        // An already aborted command throws here, before any helper or network work, and
        // completed() is not called on this path.
        if (isAborted()) {
            throw new CanceledRequestException("Request aborted");
        }

        try {
            if (helper != null) {
                // A failing preProcess is ignored, so it cannot stop the request from being sent.
                try {
                    helper.preProcess();
                } catch (Exception e1) {
                }
            }

            makeupResponse(notifier);
        } catch (NxHttpResponseException e1) {
            throw e1;
        } catch (SocketException e1) {
            throw e1;
        } catch (SocketTimeoutException e1) {
            throw e1;
        } catch (SSLException e1) {
            throw e1;
        } catch (UnknownHostException e1) {
            throw e1;
        } catch (ProvisionPolicyException e1) {
            throw e1;
        } catch (InterruptedIOException e1) {
            throw e1;
        } catch (IOException e1) {
            // Any other IOException becomes CanceledRequestException when mAborted is set;
            // otherwise it propagates as is.
            if (mAborted) {
                throw new CanceledRequestException("Request aborted");
            } else {
                throw e1;
            }
        } finally {
            // Runs on success and failure alike; postProcess errors are ignored, so completed() is
            // still reached.
            try {
                if (helper != null) {
                    helper.postProcess();
                }
            } catch (Exception e) {
            }
            completed();
        }

        // Reached only when makeupResponse returned normally, so this is the response it stored.
        return (TResponse) mResponse;
    }
	
    public TResponse sendCommand(final CommandHelper helper) throws EASClientException,
            EWSClientException, NxHttpResponseException, SocketException, SocketTimeoutException,
            SSLException, UnknownHostException, ProvisionPolicyException, InterruptedIOException,
            IOException {
        // Uses the inherited default notifier sBasicCommandNotifier.
        return sendCommand(helper, sBasicCommandNotifier);
    }
	
    public TResponse sendCommand(final CommandNotifier notifier) throws EASClientException,
            EWSClientException, NxHttpResponseException, SocketException, SocketTimeoutException,
            SSLException, UnknownHostException, ProvisionPolicyException, InterruptedIOException,
            IOException {
        // Runs without a helper, so no pre- or post-processing happens.
        return sendCommand(null, notifier);
    }

    public TResponse sendCommand() throws EASClientException,
            EWSClientException, NxHttpResponseException, SocketException, SocketTimeoutException,
            SSLException, UnknownHostException, ProvisionPolicyException, InterruptedIOException,
            IOException {
        // Neither a helper nor a custom notifier: the plainest way to send.
        return sendCommand(null, sBasicCommandNotifier);
    }
}
