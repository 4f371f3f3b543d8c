/*
 * Base for responses judged by their headers alone. After the status check it records whether a
 * positive Content-Length was announced, then drains the entity and disconnects, so the connection
 * is released during construction. getResponseBody always returns null.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

/**
 * Superclass for all EAS responses that contain no textual body. Those responses that use only HTTP header responses to indicate an
 * "errored-out" response may use instances of this class.
 */
public abstract class EASResponseWithNoBody extends EASResponse {

    /**
     * True when the server announced a body (Content-Length above zero) even though this response
     * type expects none.
     */
    final boolean isInvalidResponse;

    public EASResponseWithNoBody(final FileManager fileManager, final NxConnectionResponseBase response)
            throws NxHttpResponseException {
        super(fileManager, response);
        isInvalidResponse = isInvalidResponse(response);

        if (mEntity != null) {
            try {
                mEntity.consumeContent();
            } catch (Exception e) {
            } finally {
                response.disconnect();
            }
        }
    }

    @Override
    public String getResponseBody() {
        return null;
    }

    private boolean isInvalidResponse(NxConnectionResponseBase response) {
        if (response == null)
            return false;

        try {
            NxConnectionHeader header = response.getLastHeader("Content-Length");
            if (header != null) {
                // A non-numeric value throws and is caught below, so it counts as valid; a value
                // of "0" or a missing header also gives false.
                if (Long.valueOf(header.getValue()) > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    public boolean isInvalidResponse() {
        return isInvalidResponse;
    }
}
