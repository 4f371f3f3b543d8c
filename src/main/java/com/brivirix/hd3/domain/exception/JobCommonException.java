package com.brivirix.hd3.domain.exception;

/**
 * Base of the failures a job reports to its caller.
 */
public class JobCommonException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Message and cause are both given; there is no other constructor.
     */
    public JobCommonException(String message, Throwable cause) {
        super(message, cause);
    }
}
