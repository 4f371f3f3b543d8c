package com.brivirix.hd3.domain.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The body of a request or a reply.
 */
public interface NxEntity {
    /** The bytes of the body; a reply's can be read once. */
    InputStream getContent() throws IOException;

    /** The length in bytes, or -1 when it is not known. */
    long getContentLength();

    /** The Content-Type header, or null. */
    NxConnectionHeader getContentType();

    /** The Content-Encoding header, or null. */
    NxConnectionHeader getContentEncoding();

    /**
     * Copies the body's bytes to out, the same bytes that getContent gives.
     */
    void writeTo(OutputStream out) throws IOException;

    /** Reads what is left of the body, so that the connection can be reused. */
    void consumeContent() throws IOException;
}
