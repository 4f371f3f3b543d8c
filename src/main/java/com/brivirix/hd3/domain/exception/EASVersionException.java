package com.brivirix.hd3.domain.exception;

/**
 * The command is not available in the protocol version in use.
 */
public class EASVersionException extends Exception {

    /**
     * Checked, so a caller must handle the version mismatch explicitly.
     */
    private static final long serialVersionUID = 1L;

    public EASVersionException(String message) {
        super(message);
    }
}
