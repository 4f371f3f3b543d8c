package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.restriction.ICompliance;

/**
 * What the validation of a server's settings found: the outcome, and what the caller is to store
 * with the account (protocol version, server type, policy, query style, device id, ...).
 */
public final class ValidateResult {

    /**
     * The int fields start at 0 and the others at null until set; a result code of 0 is not
     * success, which is -1.
     */
    private int mResultCode;
    private int mErrorCode;
    private Integer mStatusCode;
    private String mProtocolVersion;
    private String mServerType;
    private String mRedirectAddress;
    private String mUnsupportEasCommands;
    private PolicyEntity mPolicy;
    private String mTempPolicyKey;
    private String mPlainTextQueryString;
    /**
     * false until set, so plainTextQueryString is not stored unless this is set too.
     */
    private boolean mPlainTextQuery;
    private String mHexFormatDeviceId;
    private String mDeviceId;
    private ICompliance mCompliance;
    private String mUserAgent;
    private String mIp;
    private String mCarErrorCode;
    private String mPrimaryEmail;

    /** The outcome for the caller: -1 success, else the code of the failure. */
    public int getResultCode() {
        return mResultCode;
    }

    /**
     * Any int is kept as given; only -1 marks success.
     */
    public void setResultCode(int resultCode) {
        mResultCode = resultCode;
    }

    /** The internal result code that resultCode was made from. */
    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    /** The status of a provision check, or null when none was made. */
    public Integer getStatusCode() {
        return mStatusCode;
    }

    /**
     * Leave null when no provision check ran; 0 would read as a status.
     */
    public void setStatusCode(Integer statusCode) {
        mStatusCode = statusCode;
    }

    public String getProtocolVersion() {
        return mProtocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        mProtocolVersion = protocolVersion;
    }

    /** The detected server type (ServerType.getType()). */
    public String getServerType() {
        return mServerType;
    }

    /**
     * Unknown is the empty string, so "" means detection found nothing, while null means it was
     * never set.
     */
    public void setServerType(String serverType) {
        mServerType = serverType;
    }

    /** The host the server redirected to, or null. */
    public String getRedirectAddress() {
        return mRedirectAddress;
    }

    public void setRedirectAddress(String redirectAddress) {
        mRedirectAddress = redirectAddress;
    }

    /** The commands the server does not offer, each followed by a comma. */
    public String getUnsupportEasCommands() {
        return mUnsupportEasCommands;
    }

    /**
     * Kept as given: every command must end in a comma, the last one too, as in "Find,Ping,".
     */
    public void setUnsupportEasCommands(String unsupportEasCommands) {
        mUnsupportEasCommands = unsupportEasCommands;
    }

    /** The policy the server sets, or null. */
    public PolicyEntity getPolicy() {
        return mPolicy;
    }

    public void setPolicy(PolicyEntity policy) {
        mPolicy = policy;
    }

    /** The policy key of the provision check, or null. */
    public String getTempPolicyKey() {
        return mTempPolicyKey;
    }

    public void setTempPolicyKey(String tempPolicyKey) {
        mTempPolicyKey = tempPolicyKey;
    }

    /** "true" or "false": whether requests carry their query as plain text. */
    public String getPlainTextQueryString() {
        return mPlainTextQueryString;
    }

    public void setPlainTextQueryString(String plainTextQueryString) {
        // Stored as text, not as a boolean; pass "true" or "false" only.
        mPlainTextQueryString = plainTextQueryString;
    }

    /** Whether plainTextQueryString is to be stored with the account. */
    public boolean getPlainTextQuery() {
        return mPlainTextQuery;
    }

    public void setPlainTextQuery(boolean plainTextQuery) {
        mPlainTextQuery = plainTextQuery;
    }

    /** "true" when the device id is sent in hexadecimal. */
    public String getHexFormatDeviceId() {
        return mHexFormatDeviceId;
    }

    /**
     * Stored as text; "true" selects hexadecimal, anything else does not.
     */
    public void setHexFormatDeviceId(String hexFormatDeviceId) {
        mHexFormatDeviceId = hexFormatDeviceId;
    }

    /** The device id that compliance chose, or null. */
    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    /** The compliance settings in force, or null. */
    public ICompliance getCompliance() {
        return mCompliance;
    }

    public void setCompliance(ICompliance compliance) {
        mCompliance = compliance;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    /** The server's X-CasErrorCode header, or null. */
    public String getCarErrorCode() {
        return mCarErrorCode;
    }

    public void setCarErrorCode(String carErrorCode) {
        mCarErrorCode = carErrorCode;
    }

    /** The primary address from Settings UserInformation, or null. */
    public String getPrimaryEmail() {
        return mPrimaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        mPrimaryEmail = primaryEmail;
    }
}
