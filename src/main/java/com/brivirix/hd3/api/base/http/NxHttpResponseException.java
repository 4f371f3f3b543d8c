package com.brivirix.hd3.api.base.http;

import java.io.IOException;

/**
 * An HTTP reply whose status is not a success, with the reply's headers as JSON text.
 */
public class NxHttpResponseException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int mStatusCode;
    private final String mHeaders;

    public NxHttpResponseException(int statusCode, String message) {
        // No headers: getHeaders returns null for an exception built this way.
        this(statusCode, message, null);
    }

    public NxHttpResponseException(int statusCode, String message, String headers) {
        super(message);
        mStatusCode = statusCode;
        mHeaders = headers;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getHeaders() {
        return mHeaders;
    }
}
