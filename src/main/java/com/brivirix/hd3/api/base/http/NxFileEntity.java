/*
 * Sends a file as a request body, taking its stream from the file on each getContent call and its
 * length from the file on each getContentLength call.
 */
package com.brivirix.hd3.api.base.http;

import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.http.NxEntity;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A request body streamed from a file.
 */
public class NxFileEntity implements NxEntity {
    private final IFile mFile;
    private final String mContentType;

    public NxFileEntity(IFile file, String contentType) {
        mFile = file;
        mContentType = contentType;
    }

    @Override
    public InputStream getContent() throws IOException {
        return mFile.newBufferedInputStream();
    }

    @Override
    public long getContentLength() {
        return mFile.length();
    }

    @Override
    public NxConnectionHeader getContentType() {
        // Unlike NxByteArrayEntity, this always returns a header, even for a null type.
        return new NxConnectionHeader("Content-Type", mContentType);
    }

    @Override
    public NxConnectionHeader getContentEncoding() {
        return null;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The try closes the file's stream, also on failure, but leaves out open.
        try (InputStream in = getContent()) {
            byte[] buf = new byte[8192];
            // Copies at most 8192 bytes per read until read returns -1 at the end.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    @Override
    public void consumeContent() {
    }
}
