package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.restriction.ICompliance;

/**
 * What the compliance check of an account decided: the compliance settings in force (or null),
 * the device id to use (or null to keep the usual one), and whether requests must carry their
 * query as plain text (or null when it does not say).
 */
public final class ComplianceResult {

    private final ICompliance mCompliance;
    /**
     * When this is null the account keeps its usual device id.
     */
    private final String mDeviceId;
    /**
     * A Boolean rather than a boolean, so that null (not said) differs from false. Unboxing it
     * without a null check throws.
     */
    private final Boolean mTextPlainParams;

    public ComplianceResult(ICompliance compliance, String deviceId, Boolean textPlainParams) {
        mCompliance = compliance;
        mDeviceId = deviceId;
        mTextPlainParams = textPlainParams;
    }

    public ICompliance getCompliance() {
        return mCompliance;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public Boolean getTextPlainParams() {
        return mTextPlainParams;
    }
}
