/*
 * Wraps a finished HTTP exchange as an EAS response. The constructor copies the headers and entity
 * from the connection response and rejects every status except 200 by draining the body and
 * throwing NxHttpResponseException, so subclass constructor bodies only ever run for successful
 * replies. Subclasses supply getResponseBody, which toString appends after the status line and
 * headers. The debug flag and captured byte array live in static fields, so all instances share
 * them.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.http.NxConnectionUtils;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxEntity;
import com.brivirix.hd3.domain.manager.FileManager;

/**
 * Convenience class for holding data returned from a server request. Specifics of how EAS responses are labeled, etc. is captured in this and the
 * extending classes.
 */
public abstract class EASResponse extends NxCommonResponse {

    /**
     * Entity of the underlying response, assigned once in the constructor; it may be null, and
     * each subclass checks for that before reading or consuming it.
     */
    protected final NxEntity mEntity;

    private static boolean sDebug = false;
    private static byte[] sDebugStream = null;

    public EASResponse(FileManager fileManager, NxConnectionResponseBase response) throws NxHttpResponseException {
        super(fileManager, response);

        setHeaders(response.getAllHeaders());
        setEntity(mEntity = response.getEntity());

        final int statusCode = getStatusLine().getStatusCode();
        switch (statusCode) {
            case 200:
                break;
            default:
                // Any status other than 200 is reported as an HTTP error after the body is drained
                if (mEntity != null) {
                    try {
                        // Draining first lets the connection finish before the exception leaves;
                        // failures here are ignored so that the HTTP error is still the one
                        // reported.
                        mEntity.consumeContent();
                    } catch (Exception e) { }
                }

                throw new NxHttpResponseException(statusCode, getStatusLine().toString(),
                        NxConnectionUtils.convertToJson(response.getAllHeaders()).toString());
        }
    }

    public void setEnableDebug(boolean enable) {
        // Turning debug off also drops any captured bytes, so a later getDebugStream returns null
        // until new bytes are set.
        sDebug = enable;
        if (!enable) {
            sDebugStream = null;
        }
    }

    public boolean getEnableDebug() {
        return sDebug;
    }

    public void setDebugStream(byte[] bytes) {
        sDebugStream = bytes;
    }

    public byte[] getDebugStream() {
        return sDebugStream;
    }

    public EASCommandBase.EASCommand getCommand() {
        // Returns null unless a subclass overrides it with its own command constant.
        return null;
    }

    public abstract String getResponseBody() throws EASClientException;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getStatusLine());
        builder.append("\r\n");
        NxConnectionHeader[] headers = getAllHeaders();
        for (NxConnectionHeader header : headers) {
            builder.append(header);
            builder.append("\r\n");
        }

        // EASClientException and OutOfMemoryError from the body are swallowed, so the text then
        // ends with the blank line after the headers.
        try {
            builder.append("\r\n");
            builder.append(getResponseBody());
        } catch (EASClientException e) {
        } catch (OutOfMemoryError e) {
        }

        return builder.toString();
    }
}
