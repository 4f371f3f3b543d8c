package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.entity.HostAuthEntity;

/**
 * What one Autodiscover run found: 0 and the server's settings, or an error code; the user's
 * display name and, after a redirection to another address, the address to log in with.
 */
public final class AutoDiscoverItem {

    private final int mErrorCode;
    private final HostAuthEntity mHostAuth;
    private final String mDisplayName;
    private final String mRedirectLoginEmailAddress;

    /**
     * Every field is final and set only here, so an item keeps what one run found.
     */
    public AutoDiscoverItem(int errorCode, HostAuthEntity hostAuth, String displayName,
            String redirectLoginEmailAddress) {
        mErrorCode = errorCode;
        mHostAuth = hostAuth;
        mDisplayName = displayName;
        mRedirectLoginEmailAddress = redirectLoginEmailAddress;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public HostAuthEntity getHostAuth() {
        return mHostAuth;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * This address may differ from the one the user entered; the login has to use it.
     */
    public String getRedirectLoginEmailAddress() {
        return mRedirectLoginEmailAddress;
    }
}
