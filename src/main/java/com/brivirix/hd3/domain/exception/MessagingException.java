/*
 * Checked exception that pairs a message with an int exception type code, which callers read back
 * through getExceptionType; the code is fixed when the exception is built.
 */
package com.brivirix.hd3.domain.exception;

/**
 * A failure of an account check, carrying its exception type code.
 */
public class MessagingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mExceptionType;

    public MessagingException(String message) {
        // A message alone gets type 0.
        this(0, message);
    }

    public MessagingException(int exceptionType) {
        this(exceptionType, null);
    }

    public MessagingException(int exceptionType, String message) {
        super(message);
        mExceptionType = exceptionType;
    }

    public int getExceptionType() {
        return mExceptionType;
    }
}
