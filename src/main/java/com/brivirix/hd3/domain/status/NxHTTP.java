package com.brivirix.hd3.domain.status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * What an HTTP failure tells, from its status code and from its headers as JSON (name to value).
 */
public final class NxHTTP {

    private static final String X_CAS_ERROR_CODE = "X-CasErrorCode";

    private NxHTTP() {
    }

    /** 401 and 403: the credentials were refused. */
    public static boolean isAuthError(int status) {
        return status == 401 || status == 403;
    }

    /**
     * The server says that the password has expired: it names where to change it
     * (X-MS-Credential-Service-Url), or gives no days left (X-MS-Credentials-Expire).
     */
    public static boolean isPasswordExpired(String headersJson) {
        // A service URL on its own counts as expired, whatever the days header says.
        if (header(headersJson, "X-MS-Credential-Service-Url") != null) {
            return true;
        }
        String daysLeft = header(headersJson, "X-MS-Credentials-Expire");
        try {
            // "0" or a negative number means expired, while "5" does not. A value that is not a
            // number counts as not expired.
            return daysLeft != null && Integer.parseInt(daysLeft.trim()) <= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The X-CasErrorCode header (such as UserNotFound), or null. */
    public static String getXCasErrorCode(String headersJson) {
        return header(headersJson, X_CAS_ERROR_CODE);
    }

    /** The server knows no user of this name (X-CasErrorCode UserNotFound). */
    public static boolean isNoneAccount(String headersJson) {
        // A missing header gives null, which never equals "UserNotFound".
        return "UserNotFound".equalsIgnoreCase(getXCasErrorCode(headersJson));
    }

    /** The value of the header of that name, in any case, or null. */
    private static String header(String headersJson, String name) {
        if (headersJson == null) {
            return null;
        }
        try {
            // HTTP header names are case-insensitive, so keys are matched in any case and the
            // first match wins. Malformed JSON reads as no header.
            JSONObject headers = new JSONObject(headersJson);
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equalsIgnoreCase(name)) {
                    return headers.getString(key);
                }
            }
        } catch (JSONException ignore) {
        }
        return null;
    }
}
