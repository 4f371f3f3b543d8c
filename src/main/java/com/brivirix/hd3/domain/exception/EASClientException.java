package com.brivirix.hd3.domain.exception;

/**
 * A failure on the client side of an exchange, with the error type it is reported as.
 */
public class EASClientException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only the (Throwable, int) constructor sets a type; the other constructors leave it at 0.
     */
    private int mErrorType = 0;

    public EASClientException(String message) {
        super(message);
    }

    public EASClientException(Throwable cause) {
        super(cause);
    }

    public EASClientException(Throwable cause, int errorType) {
        super(cause);
        mErrorType = errorType;
    }

    public int getErrorType() {
        return mErrorType;
    }
}
