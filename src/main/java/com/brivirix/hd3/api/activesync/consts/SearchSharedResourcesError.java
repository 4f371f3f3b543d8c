/*
 * Result codes for a shared-resource search: -4 to -1 failures, 0 unknown, 1 success, 2 to 6
 * request, server, link, access and missing-file errors.
 */
package com.brivirix.hd3.api.activesync.consts;

public final class SearchSharedResourcesError {

    public static final int NETWORK_ERROR = -4;
    public static final int NOT_ENOUGH_MEMORY = -3;
    public static final int REQUEST_PATH_ERROR = -2;
    public static final int INTERNAL_ERROR = -1;
    public static final int UNKNOWN_ERROR = 0;
    public static final int SUCCESS = 1;
    public static final int INVALID_REQUEST = 2;
    public static final int SERVER_ERROR = 3;
    public static final int BAD_LINK = 4;
    public static final int ACCESS_DENIED = 5;
    public static final int NO_FILE = 6;

    /**
     * Stands apart from the 2 to 6 run, so a range check over 2 to 6 does not include a timeout.
     */
    public static final int TIME_OUT = 10;
}
