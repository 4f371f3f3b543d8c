/*
 * Ping result codes 1 to 8: 1 the interval passed with no changes, 2 changes arrived, the rest
 * errors or a required folder sync.
 */
package com.brivirix.hd3.api.activesync.consts;

public final class PingStatus {
    public static final int INTERVAL_EXPIRED = 1;
    public static final int CHANGES_OCCURRED = 2;
    public static final int NOT_ENOUGH_PARAMETER = 3;
    public static final int REQUEST_ERROR = 4;
    public static final int INTERVAL_OUT_OF_RANGE = 5;
    public static final int TOO_MANY_FOLDERS = 6;
    public static final int FOLDER_SYNC_REQUIRED = 7;
    public static final int ERROR_OCCURRED = 8;
}
