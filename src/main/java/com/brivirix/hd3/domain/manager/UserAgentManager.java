package com.brivirix.hd3.domain.manager;

import android.os.Build;

/**
 * The User-Agent the client sends when an account has none of its own, made from the Android
 * build values: "Android/<release> (<manufacturer> <model>; <build id>)".
 */
public class UserAgentManager {

    private final String mDefaultUserAgent;

    public UserAgentManager() {
        // Built once, since the build values do not change while the process runs. For example,
        // release "14", manufacturer "maker", model "phone 2" and id "AB1" give "Android/14 (maker
        // phone 2; AB1)".
        mDefaultUserAgent = "Android/" + token(Build.VERSION.RELEASE)
                + " (" + comment(Build.MANUFACTURER) + " " + comment(Build.MODEL)
                + "; " + comment(Build.ID) + ")";
    }

    public String getDefaultUserAgent() {
        return mDefaultUserAgent;
    }

    /** Keeps the characters an HTTP token may hold (RFC 9110), "unknown" when none is left. */
    private static String token(String value) {
        StringBuilder sb = new StringBuilder();
        if (value != null) {
            for (char c : value.toCharArray()) {
                // Spaces and other separators are dropped, so "14 beta" becomes "14beta".
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                        || "!#$%&'*+-.^_`|~".indexOf(c) >= 0) {
                    sb.append(c);
                }
            }
        }
        return sb.length() == 0 ? "unknown" : sb.toString();
    }

    /** Keeps the printable ASCII a comment may hold, without parentheses and backslashes. */
    private static String comment(String value) {
        StringBuilder sb = new StringBuilder();
        if (value != null) {
            for (char c : value.trim().toCharArray()) {
                // Parentheses and backslashes would end or escape the comment, and non-ASCII
                // characters are not allowed in it, so all of these are dropped.
                if (c >= ' ' && c < 0x7f && c != '(' && c != ')' && c != '\\') {
                    sb.append(c);
                }
            }
        }
        return sb.length() == 0 ? "unknown" : sb.toString();
    }
}
