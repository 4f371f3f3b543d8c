package com.brivirix.hd3.domain.status;

/**
 * Why a recipient's certificate passed or failed its revocation check; CRL_NOT_FOUND: the
 * revocation list could not be had, and the certificate was accepted without it.
 */
public enum CRLReason {
    /**
     * Set only when a lenient check accepted a certificate without its list.
     */
    CRL_NOT_FOUND
}
