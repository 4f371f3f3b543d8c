package com.brivirix.hd3.api.base.http;

import com.brivirix.hd3.domain.http.NxHttpParams;

/**
 * The connection settings a command can give for its request.
 */
public final class NxConnectionParams {

    /**
     * Package-private key. Commands set it only through setWriteTimeout.
     */
    static final String WRITE_TIMEOUT = "WriteTimeout";

    private NxConnectionParams() {
    }

    /**
     * How long, in milliseconds, the body may take to send; 0 leaves it to the request's own
     * timeout.
     */
    public static void setWriteTimeout(NxHttpParams params, int millis) {
        params.setParameter(WRITE_TIMEOUT, millis);
    }

    static int getWriteTimeout(NxHttpParams params) {
        Object value = params == null ? null : params.getParameter(WRITE_TIMEOUT);
        // Null params, no value, or a non-Integer value all read as 0, the same as no write
        // timeout.
        return value instanceof Integer ? (Integer) value : 0;
    }
}
