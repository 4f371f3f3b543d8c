package com.brivirix.hd3.api.base.exception;

/**
 * The download is larger than the policy or the compliance settings allow.
 */
public class DisallowedMaxRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every download path must catch or declare it.
     */
    public DisallowedMaxRequestException(String message) {
        super(message);
    }
}
