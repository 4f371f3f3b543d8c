package com.brivirix.hd3.api.base.exception;

/**
 * A WBXML body that could not be written or read, with the error type it is reported as.
 */
public class WbxmlException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mErrorType;

    public WbxmlException(String message) {
        // Error type 0 is used when the caller gives none.
        this(message, 0);
    }

    public WbxmlException(String message, int errorType) {
        super(message);
        mErrorType = errorType;
    }

    public WbxmlException(Throwable cause) {
        this(cause, 0);
    }

    public WbxmlException(Throwable cause, int errorType) {
        // super(cause) makes the message the cause's toString, so logs still show the underlying
        // error.
        super(cause);
        mErrorType = errorType;
    }

    public int getErrorType() {
        return mErrorType;
    }
}
