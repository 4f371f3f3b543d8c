package com.brivirix.hd3.domain.exception;

/**
 * A certificate that is revoked, or out of its validity period.
 */
public class RevokedOrExpiredCertificateException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * True for a revoked certificate, false for one outside its validity period.
     */
    private final boolean mRevoked;

    public RevokedOrExpiredCertificateException(String message, boolean revoked) {
        super(message);
        mRevoked = revoked;
    }

    public boolean isRevoked() {
        return mRevoked;
    }
}
