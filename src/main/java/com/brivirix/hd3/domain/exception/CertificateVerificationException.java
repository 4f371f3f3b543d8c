/*
 * Checked exception for a certificate verification failure, built from a message alone or with the
 * underlying cause kept for its stack trace.
 */
package com.brivirix.hd3.domain.exception;

/**
 * A certificate that could not be verified.
 */
public class CertificateVerificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertificateVerificationException(String message) {
        super(message);
    }

    public CertificateVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
