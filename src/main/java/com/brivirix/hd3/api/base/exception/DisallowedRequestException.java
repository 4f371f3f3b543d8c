/*
 * A checked exception carrying only a message; callers must catch or declare it.
 */
package com.brivirix.hd3.api.base.exception;

/**
 * The policy forbids the download.
 */
public class DisallowedRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public DisallowedRequestException(String message) {
        super(message);
    }
}
