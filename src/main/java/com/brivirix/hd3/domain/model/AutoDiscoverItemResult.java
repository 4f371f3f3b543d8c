package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.entity.HostAuthEntity;

/**
 * What the search for an account's server gives the caller: an error code (0 found while
 * searching; the caller gets -1 for found), and for a found server its settings, the user's
 * display name and the address to log in with after a redirection.
 */
public final class AutoDiscoverItemResult {

    private int mErrorCode;
    private HostAuthEntity mHostAuth;
    private String mDisplayName;
    private String mRedirectLogin;

    /**
     * Only the code is set here; the settings, name and redirect stay null until the setters fill
     * them, so a failed result carries none.
     */
    public AutoDiscoverItemResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Mutable so that the same object can switch from the search's 0 to the caller's -1 for a
     * found server.
     */
    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public HostAuthEntity getHostAuth() {
        return mHostAuth;
    }

    public void setHostAuth(HostAuthEntity hostAuth) {
        mHostAuth = hostAuth;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getRedirectLogin() {
        return mRedirectLogin;
    }

    public void setRedirectLogin(String redirectLogin) {
        mRedirectLogin = redirectLogin;
    }
}
