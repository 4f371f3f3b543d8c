/*
 * Base for responses whose body is handled as raw bytes. The constructor leaves the entity open,
 * so callers can stream it through getResponseBodyStream or discard it through consume, which also
 * disconnects. Content type and encoding come from the entity when it reports them, and otherwise
 * from the last matching response header. getResponseBody only summarizes type and length and does
 * not read the body.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public abstract class EASResponseWithBinaryBody extends EASResponse {

    /**
     * Stays false in this class; subclasses that check the Content-Type set it.
     */
    protected boolean mIsInvalidContentType = false;

    public EASResponseWithBinaryBody(final FileManager fileManager, final NxConnectionResponseBase response)
            throws NxHttpResponseException {
        super(fileManager, response);
        setHeaders(response.getAllHeaders());
    }

    public InputStream getResponseBodyStream() throws EASClientException {
        try {
            // IllegalStateException and IOException from getContent are both wrapped in
            // EASClientException; a missing entity yields null instead of a stream.
            return mEntity == null ? null : mEntity.getContent();
        } catch (final IllegalStateException e) {
            throw new EASClientException(e);
        } catch (final IOException e) {
            throw new EASClientException(e);
        }
    }

    public long getContentLength() {
        // Reports 0 when there is no entity, so callers treat that case the same as an empty body.
        return mEntity != null ? mEntity.getContentLength() : 0;
    }

    public long consume() {
        // Returns 0 on every path; the finally block disconnects even when draining fails.
        if (mEntity != null) {
            try {
                mEntity.consumeContent();
            } catch (IOException e) {
                return 0;
            } finally {
                super.disconnect();
            }
        }

        return 0;
    }

    public String getContentEncoding() {
        if (mEntity != null && mEntity.getContentEncoding() != null) {
            return mEntity.getContentEncoding().getValue();
        }

        final NxConnectionHeader header = getLastHeader("Content-Encoding");
        return header != null ? header.getValue() : null;
    }

    public String getContentType() {
        if (mEntity != null && mEntity.getContentType() != null) {
            return mEntity.getContentType().getValue();
        }

        final NxConnectionHeader header = getLastHeader("Content-Type");
        return header != null ? header.getValue() : null;
    }

    /**
     * Reads the whole entity into memory and decodes it with the platform default charset; returns
     * null on IOException or when there is no entity.
     */
    public String getResponseBody_() {
        if (mEntity != null) {
            try {
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                mEntity.writeTo(outputStream);
                outputStream.flush();
                outputStream.close();
                return outputStream.toString();
            } catch (IOException e) { }
        }
        return null;
    }

    @Override
    public String getResponseBody() throws EASClientException {
        // For example, with no entity and no headers this gives "Content-Type: null,
        // Content-Length: 0".
        return String.format(Locale.ENGLISH, "Content-Type: %s, Content-Length: %d", getContentType(), getContentLength());
    }
}
