/*
 * Integer codes for a message's download state: -1 partly and 0 wholly fetched, 1, 2 and 8 content
 * still to fetch, 3 and 4 in flight, 5 to 7 failed.
 */
package com.brivirix.hd3.api.activesync.consts;

public final class FetchStatus {
    public static final int PARTLY_FETCHED = -1;
    public static final int WHOLE_FETCHED = 0;
    public static final int BODY_FETCH_NEEDED = 1;
    public static final int INLINE_ATTS_FETCH_NEEDED = 2;
    public static final int REQUESTED = 3;
    public static final int PROCESSING = 4;
    public static final int FAILED = 5;
    public static final int FAILED_BY_EXTERNAL_STORAGE_LOW = 6;
    public static final int FAILED_BY_EXTERNAL_STORAGE_NOT_EXIST = 7;
    public static final int BODY_MIME_FETCH_NEEDED = 8;
}
