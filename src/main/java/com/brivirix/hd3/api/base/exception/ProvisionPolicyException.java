package com.brivirix.hd3.api.base.exception;

/**
 * The server wants the device provisioned (HTTP 449 or a provisioning status) before it answers.
 */
public class ProvisionPolicyException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mStatus;

    public ProvisionPolicyException(String message) {
        // 0 means no provisioning status was given.
        this(message, 0);
    }

    public ProvisionPolicyException(String message, int status) {
        super(message);
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }
}
