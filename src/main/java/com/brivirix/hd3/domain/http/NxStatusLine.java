/*
 * Holds the three parts of an HTTP reply's status line as NxConnectionResponseBase carries them;
 * the status code and reason phrase are readable, and toString joins all three.
 */
package com.brivirix.hd3.domain.http;

/**
 * The status line of an HTTP reply.
 */
public class NxStatusLine {
    private final String mProtocolVersion;
    private final int mStatusCode;
    private final String mReasonPhrase;

    public NxStatusLine(String protocolVersion, int statusCode, String reasonPhrase) {
        mProtocolVersion = protocolVersion;
        mStatusCode = statusCode;
        mReasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getReasonPhrase() {
        return mReasonPhrase;
    }

    @Override
    public String toString() {
        // For example "HTTP/1.1 200 OK"; with a null reason phrase only "HTTP/1.1 204" is printed,
        // with no trailing space.
        return mProtocolVersion + " " + mStatusCode + (mReasonPhrase == null ? "" : " " + mReasonPhrase);
    }
}
