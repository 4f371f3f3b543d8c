package com.brivirix.hd3.domain.exception;

/**
 * A failure of an Exchange Web Services request.
 */
public class EWSClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public EWSClientException(String message) {
        super(message);
    }

    /**
     * With only a cause, Throwable takes cause.toString() as the message.
     */
    public EWSClientException(Throwable cause) {
        super(cause);
    }
}
