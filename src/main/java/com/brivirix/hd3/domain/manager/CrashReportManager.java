package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.LogTimber;

/**
 * Reports an unexpected failure, which is not thrown further, to the log with its stack trace.
 */
public class CrashReportManager {
    private static final String TAG = "CrashReport";

    public void sendException(Throwable throwable) {
        // String.valueOf turns a missing message into the text "null" instead of handing null to
        // the format.
        LogTimber.tag(TAG).wtf(throwable, "reported: %s", String.valueOf(throwable.getMessage()));
    }
}
