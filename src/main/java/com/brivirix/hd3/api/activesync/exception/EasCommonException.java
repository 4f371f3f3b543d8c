/*
 * Wraps any failure of an ActiveSync job in one exception carrying an integer status code, so
 * callers can branch on categories instead of exception types. The Context constructor runs
 * handleException, which walks an instanceof chain to pick a code and may then override it with
 * the timeout code; the other constructor takes the code directly. Three predicates group those
 * codes with HTTP statuses, and static helpers detect SSL handshake failures, out-of-memory inside
 * WBXML parsing and read timeouts in the cause chain.
 */
package com.brivirix.hd3.api.activesync.exception;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.CanceledRequestException;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.exception.ProvisionException;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.http.NxNoResponseTimeoutException;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.JobCommonException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class EasCommonException extends JobCommonException {

    private static final long serialVersionUID = -6966733154180762897L;

    private int mStatusCode = 0;

    /**
     * Takes the code as given and wraps the message in an IOException that becomes getCause(), so
     * a message of "Read timed out" makes isCausedByReadTimeout return true.
     */
    public EasCommonException(String optionalDetailMessage, int errorCode) {
        super("EasCommonException", new IOException(optionalDetailMessage));
        mStatusCode = errorCode;
    }

    public EasCommonException(Context context, String tag, Exception throwable) {
        super("EasCommonException", throwable);
        mStatusCode = handleException(context, tag, throwable);
    }

    public int getStatusCode() {
        return mStatusCode;
    }


    /**
     * Covers the transport codes set by handleException: 131074 socket, 131075 timeout, 131076
     * unknown host, 131077 SSL, 131081 interrupted I/O, 131082 bad URL, 131083 protocol and 131085
     * other I/O. It also includes 131084, which handleException never assigns. An
     * NxHttpResponseException with status 503 lands here.
     */
    public boolean isNetworkError() {
        return mStatusCode == 131074
                || mStatusCode == 131075
                || mStatusCode == 131077
                || mStatusCode == 131076
                || mStatusCode == 131081
                || mStatusCode == 131082
                || mStatusCode == 131083
                || mStatusCode == 131084
                || mStatusCode == 131085
                // 下面几个HTTP状态也作为网络异常处理
                || mStatusCode == 403 // 403
                || mStatusCode == 404 // 404
                || mStatusCode == 502 // 502
                || mStatusCode == 503 // 503
                || mStatusCode == 504; // 504
    }

    /**
     * 131079 comes from an EASResponseException reporting code 0 and is also listed in
     * isClientError, so one code can satisfy both; handleException never assigns 65649.
     */
    public boolean isServerError() {
        return mStatusCode == 131079
                || mStatusCode == 500
                || mStatusCode == 501
                || mStatusCode == 507
                || mStatusCode == 65649;
    }

    /**
     * client exception, 本地的异常
     */
    public boolean isClientError() {
        // Mostly local-fault codes from handleException, such as 131073 illegal state, 131078
        // version, 65667 provision, 65668 policy and 65666 unclassified. 131086, 131087, 131088,
        // 131090 and 65684 fall into none of the three groups.
        return mStatusCode == 131073
                || mStatusCode == 131078
                || mStatusCode == 65667
                || mStatusCode == 65668
                || mStatusCode == 131080
                || mStatusCode == 65666
                || mStatusCode == 131079
                || mStatusCode == 400 // 400
                || mStatusCode == 401 // 401
                || mStatusCode == 413 // 413
                || mStatusCode == 449 // 449
                || mStatusCode == 451; // 451
    }

    /**
     * 解析异常
     */
    public static int handleException(Context context, String tag, Exception e) {
        // The first matching branch wins. The narrower IOException subclasses must stay ahead of
        // the IOException branch, and SocketTimeoutException must come before its superclass
        // InterruptedIOException.
        int statusCode;

        if (e instanceof NxNoResponseTimeoutException) {
            statusCode = 131075;
        } else if (e instanceof NxHttpResponseException) {
            // Response codes pass through unchanged, which is how plain HTTP statuses such as 404
            // or 500 reach the grouping predicates.
            statusCode = ((NxHttpResponseException) e).getStatusCode();
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof IllegalStateException) {
            statusCode = 131073;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof SocketException) {
            statusCode = 131074;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof SocketTimeoutException) {
            statusCode = 131075;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof InterruptedIOException) {
            statusCode = 131081;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof UnknownHostException) {
            statusCode = 131076;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof SSLException) {
            statusCode = 131077; // 여기서 무조건 이걸로
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof EASVersionException) {
            statusCode = 131078;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof EASResponseException) {
            // A nonzero server status is kept as is; zero means no specific status and becomes
            // 131079.
            int errCode = ((EASResponseException) e).getStatusCode();
            if (errCode == 0)
            {
                statusCode = 131079;
            } else {
                statusCode = errCode;
            }

            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof ProvisionException) { // Provision
            statusCode = 65667;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof PolicyException || e instanceof ProvisionPolicyException) { // 미지원 정책
            statusCode = 65668;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof MalformedURLException) {
            statusCode = 131082;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof ProtocolException) {
            statusCode = 131083;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof IOException) {
            statusCode = 131085;
            LogTimber.tag(tag).v(e.toString());
        }
        else if (e instanceof Exceptions.StorageNotReadyException) {
            statusCode = 131087;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof Exceptions.StorageLowException) {
            statusCode = 131088;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof CanceledRequestException) {
            statusCode = 131086;
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof EASClientException) {
            int errType = ((EASClientException) e).getErrorType();
            // Only error types 65640, 65656 and 65689 keep their own value; every other client
            // error type collapses to 65666.
            if (errType == 65640) {
                statusCode = 65640;
            }
            else if (errType == 65656) {
                statusCode = 65656;
            } else if (errType == 65689) {
                statusCode = 65689;
            } else {
                statusCode = 65666;
            }
            LogTimber.tag(tag).v(e.toString());
        } else if (e instanceof WbxmlException) {
            statusCode = 65666;
            WbxmlException e1 = (WbxmlException) e;
            // An OutOfMemoryError cause turns 65666 into 131090. Other WBXML failures keep 65666
            // and get their stack-trace log from the check below, since this branch logs nothing
            // itself.
            if (isOccuredOutOfMemory(e1)) {
                statusCode = 131090;
            }
        } else if (e instanceof NullPointerException) {
            statusCode = 65684;
            LogTimber.tag(tag).wtf(e, "Oops !\n");
            writeStackTrace(context, tag, e);
        } else {
            statusCode = 65666;
            LogTimber.tag(tag).v(e.toString());
        }

        // Runs after the chain and overrides its choice: an IOException whose message contains
        // "timed out" is first given 131085 and then becomes 131075.
        if (isNetworkTimeout(e)) {
            statusCode = 131075; // override
            LogTimber.tag(tag).v("socket timed out");
        }

        // for debug: unknown errors are logged with the stack trace
        if (statusCode == 65666) {
            LogTimber.tag(tag).wtf(e, "Oops !\n");
        }

        return statusCode;
    }

    /**
     * client超时
     */
    private static boolean isNetworkTimeout(Exception e) {
        // Checks only the exception's own message and its direct cause's message,
        // case-sensitively. A null message, or a missing cause or cause message when the first
        // test fails, throws inside the try and leaves the result false.
        boolean result = false;
        if (e instanceof SocketTimeoutException) {
            result = true;
        } else if ((e instanceof SSLException) || (e instanceof IOException)) {
            try {
                if (e.getMessage().contains("timed out")
                        || e.getCause().getMessage().contains("timed out")) {
                    result = true;
                }
            } catch (Exception ignore) {

            }
        }

        return result;
    }

    /**
     * Only SSLHandshakeException and its subclasses count; null and other SSLExceptions return
     * false.
     */
    public static boolean isInvalidSSLCertificate(Exception e) {
        if (e != null) {
            if (e instanceof SSLHandshakeException) {
                return true;
            }
        }

        return false;
    }

    /**
     * Renders the stack trace into a memory buffer and logs it as one verbose string decoded with
     * the platform default charset; close failures are ignored.
     */
    public static void writeStackTrace(Context context, String tag, Exception e) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        PrintStream printStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            printStream = new PrintStream(byteArrayOutputStream);
            e.printStackTrace(printStream);
            printStream.flush();
            printStream.close();
            byteArrayOutputStream.close();

            LogTimber.tag(tag).v(new String(byteArrayOutputStream.toByteArray()));
        } catch (IOException ignore) {
        } finally {
            try {
                if (printStream != null) {
                    printStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Looks at the direct cause only, so an OutOfMemoryError deeper in the chain is not detected.
     */
    public static boolean isOccuredOutOfMemory(WbxmlException e) {
        Throwable t = e.getCause();
        if (t != null && t instanceof OutOfMemoryError) {
            return true;
        }
        return false;
    }


    /**
     * Inspects only e's direct cause and rethrows that WbxmlException, not e, when its own cause
     * is an OutOfMemoryError; otherwise it returns normally.
     */
    public static void throwIfOccuredOutOfMemory(Exception e) throws WbxmlException {
        Throwable t = e.getCause();
        if (t != null && t instanceof WbxmlException) {
            WbxmlException exception = (WbxmlException) t;
            if (isOccuredOutOfMemory(exception)) {
                throw exception;
            }
        }
    }

    private static final int MAX_CAUES_CHECK_COUNT = 3;

    /**
     * Starts from this exception's cause, skips null messages and lowercases each message. It
     * needs "read" plus "timed out" or "time out", so "Read timed out" matches but "Connect timed
     * out" does not.
     */
    public boolean isCausedByReadTimeout() {
        Throwable t = getCause();
        for (int i = 0; i < MAX_CAUES_CHECK_COUNT && t != null; i++, t = t.getCause()) {
            if (t.getMessage() == null) {
                continue;
            }
            String errStr = t.getMessage().toLowerCase();
            if (errStr.contains("read") && (errStr.contains("timed out") || errStr.contains("time out"))) {
                return true;
            }
        }
        return false;
    }

}
