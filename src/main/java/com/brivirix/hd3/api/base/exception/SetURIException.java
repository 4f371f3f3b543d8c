package com.brivirix.hd3.api.base.exception;

/**
 * The request URI could not be built.
 */
public class SetURIException extends Exception {

    private static final long serialVersionUID = 1L;

    public SetURIException(Throwable cause) {
        // Only a cause is kept. The message is the cause's toString.
        super(cause);
    }
}
