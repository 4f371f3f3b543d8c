package com.brivirix.hd3.domain.exception;

/**
 * A certificate's revocation list could not be had.
 */
public class CRLNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public CRLNotFoundException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause.
     */
    public CRLNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
