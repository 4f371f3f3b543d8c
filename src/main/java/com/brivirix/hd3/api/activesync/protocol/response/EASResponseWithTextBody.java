/*
 * Reads the whole entity into mBody as a String during construction, then drains it and
 * disconnects, so subclasses can parse the text without touching the connection.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Superclass for all EAS responses that contain a textual body.
 */
public abstract class EASResponseWithTextBody extends EASResponse {
    /**
     * Stays null when the entity is missing or its length is zero.
     */
    protected String mBody = null;

    public EASResponseWithTextBody(final FileManager fileManager, final NxConnectionResponseBase response)
            throws EASClientException, NxHttpResponseException {
        super(fileManager, response);
        setHeaders(response.getAllHeaders());

        if (mEntity != null) {
            try {
                // Only a length of exactly zero skips reading; any other value, including a
                // negative one, reads the stream to its end.
                if (mEntity.getContentLength() != 0) {
                    try {
                        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        mEntity.writeTo(outputStream);
                        // The bytes are decoded with the platform default charset. On IOException
                        // mBody stays null, and the finally block still drains the entity and
                        // disconnects.
                        mBody = new String(outputStream.toByteArray());
                    } catch (IOException e) {
                        throw new EASClientException(e);
                    }
                }
            } finally {
                try {
                    mEntity.consumeContent();
                    response.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String getResponseBody() throws EASClientException {
        return mBody;
    }
}
