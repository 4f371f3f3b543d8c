package com.brivirix.hd3.api.base.exception;

import com.brivirix.hd3.domain.exception.EASClientException;

/**
 * The command was aborted by the client before or while it was sent.
 */
public class CanceledRequestException extends EASClientException {

    private static final long serialVersionUID = 1L;

    /**
     * As an EASClientException, it is caught by handlers of client-side failures.
     */
    public CanceledRequestException(String message) {
        super(message);
    }
}
