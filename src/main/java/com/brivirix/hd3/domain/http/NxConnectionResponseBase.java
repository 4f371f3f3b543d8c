package com.brivirix.hd3.domain.http;

/**
 * An HTTP reply as it came off the connection: status line, headers and body. Any status is a
 * reply; the caller decides which are failures.
 */
public class NxConnectionResponseBase {

    private final NxStatusLine mStatusLine;
    private final NxConnectionHeader[] mHeaders;
    private final NxEntity mEntity;
    private final Runnable mDisconnect;

    public NxConnectionResponseBase(NxStatusLine statusLine, NxConnectionHeader[] headers, NxEntity entity,
                                    Runnable disconnect) {
        mStatusLine = statusLine;
        // Kept as given, and getAllHeaders returns this same array, so changes made to it show
        // through.
        mHeaders = headers;
        mEntity = entity;
        mDisconnect = disconnect;
    }

    public NxStatusLine getStatusLine() {
        return mStatusLine;
    }

    public NxConnectionHeader[] getAllHeaders() {
        return mHeaders;
    }

    /** The last header of that name, or null. */
    public NxConnectionHeader getLastHeader(String name) {
        return NxConnectionHeader.findLast(mHeaders, name);
    }

    public NxEntity getEntity() {
        return mEntity;
    }

    /** Releases the connection. */
    public void disconnect() {
        // Runs the callback given at construction, which must not be null.
        mDisconnect.run();
    }
}
