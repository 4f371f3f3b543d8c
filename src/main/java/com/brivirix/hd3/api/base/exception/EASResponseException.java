package com.brivirix.hd3.api.base.exception;

/**
 * A reply that is empty, malformed or carries a failing status; the status is 0 when the reply
 * gave none.
 */
public class EASResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public EASResponseException(String message) {
        // The status 0 is what getStatusCode gives for a reply that carried none.
        this(message, 0);
    }

    public EASResponseException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
