package com.brivirix.hd3.api.base.exception;

/**
 * Provisioning failed, was refused, or the server asked for a remote wipe.
 */
public class ProvisionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final boolean mPartialProvisionDenied;

    public ProvisionException(String message) {
        // Without the flag, the failure is not a denied partial provision.
        this(message, false);
    }

    public ProvisionException(String message, Throwable cause) {
        super(message, cause);
        // A failure with a cause is never a denied partial provision.
        mPartialProvisionDenied = false;
    }

    /**
     * @param partialProvisionDenied the server refused to acknowledge a policy that the device
     *                               supports only in part
     */
    public ProvisionException(String message, boolean partialProvisionDenied) {
        super(message);
        mPartialProvisionDenied = partialProvisionDenied;
    }

    public boolean isPartialProvisionDenied() {
        return mPartialProvisionDenied;
    }
}
