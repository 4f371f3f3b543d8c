package com.brivirix.hd3.api.base.protocol.command;

import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;

/**
 * One request and its reply. The command can be aborted from another thread while it runs.
 */
public abstract class CommonCommandBase {

    /** The notifier used when the caller gives none. */
    protected static final CommandNotifier sBasicCommandNotifier = new CommandNotifier() {
        @Override
        public void onRequestPrepared(NxCommonRequest request, int timeout) {
        }

        @Override
        public void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int timeout) {
        }

        @Override
        public void onResponsePrepared(NxCommonRequest request, NxCommonResponse response) {
        }
    };

    /** The notifier to use: the one given, or the shared default when none is. */
    public static CommandNotifier prepareNotifier(CommandNotifier notifier) {
        // Callers can then call the notifier without checking it for null.
        return notifier != null ? notifier : sBasicCommandNotifier;
    }

    protected NxCommonRequest mRequest;
    protected NxCommonResponse mResponse;
    /**
     * Volatile because abort() is called from another thread than the one running the exchange.
     */
    protected volatile boolean mAborted = false;
    /**
     * Also read by abort() on another thread, hence volatile.
     */
    private volatile boolean mCompleted = false;

    public NxCommonRequest getRequest() {
        return mRequest;
    }

    public NxCommonResponse getResponse() throws InterruptedException {
        return mResponse;
    }

    public boolean isAborted() {
        return mAborted;
    }

    /** Stops the exchange in flight; a command not sent yet is not sent. */
    public void abort() {
        // The flag is set before the request is checked, so a request built after this point still
        // finds the command aborted.
        mAborted = true;
        // mRequest is null before the request is built; only mAborted records the abort then.
        if (!mCompleted && mRequest != null) {
            mRequest.abort();
        }
    }

    /** The exchange is over: a later abort has nothing to stop. */
    protected void completed() {
        mCompleted = true;
    }
}
