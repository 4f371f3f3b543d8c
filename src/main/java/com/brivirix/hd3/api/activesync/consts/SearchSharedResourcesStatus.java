/*
 * Progress states of a shared-resource load: 0 unknown error, 1 in progress, 2 done, 3 failed.
 */
package com.brivirix.hd3.api.activesync.consts;

public final class SearchSharedResourcesStatus {

    public static final int UNKNOWN_ERROR = 0;
    public static final int INPROGRESS = 1;
    public static final int LOAD_DONE = 2;
    public static final int LOAD_FAIL = 3;
}
