/*
 * Serves a byte array as a request body: each getContent call wraps it in a new stream, so the
 * body can be read again, and the length is the array's size.
 */
package com.brivirix.hd3.api.base.http;

import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.http.NxEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A request body held in memory.
 */
public class NxByteArrayEntity implements NxEntity {
    private final byte[] mContent;
    private final String mContentType;

    public NxByteArrayEntity(byte[] content) {
        this(content, null);
    }

    protected NxByteArrayEntity(byte[] content, String contentType) {
        mContent = content;
        mContentType = contentType;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(mContent);
    }

    @Override
    public long getContentLength() {
        return mContent.length;
    }

    @Override
    public NxConnectionHeader getContentType() {
        // Null when built through the public constructor, which sets no content type; subclasses
        // such as NxStringEntity pass one.
        return mContentType == null ? null : new NxConnectionHeader("Content-Type", mContentType);
    }

    @Override
    public NxConnectionHeader getContentEncoding() {
        return null;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(mContent);
    }

    /**
     * Nothing to release, since each stream is made fresh per call.
     */
    @Override
    public void consumeContent() {
    }
}
