package com.brivirix.hd3.domain.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A message body that an ItemOperations fetch delivered, with its AirSyncBase body type (1 text,
 * 2 HTML, 3 RTF, 4 MIME): NormalData when it came in a part of a multipart reply, StreamData when
 * it came inline in the Body element's Data.
 */
public abstract class BodyData {

    private final String mData;
    /**
     * The AirSyncBase type as the reply gave it, as text, for example "2" for HTML.
     */
    private final String mBodyType;

    protected BodyData(String data, String bodyType) {
        mData = data;
        mBodyType = bodyType;
    }

    public String getBodyType() {
        return mBodyType;
    }

    /** The body as text, null when the reply held none. */
    public String toBodyData() {
        return mData;
    }

    /** The body's bytes (UTF-8) to read, empty when the reply held none. */
    public InputStream getBodyStream() {
        // A new stream on every call, so the body can be read more than once. The bytes are always
        // UTF-8, and a null body gives an empty stream rather than null.
        return new ByteArrayInputStream(mData == null ? new byte[0] : mData.getBytes(StandardCharsets.UTF_8));
    }

    /** A body from a part of a multipart reply. */
    public static class NormalData extends BodyData {
        /**
         * Neither subclass adds anything; only the class tells where the body came from.
         */
        public NormalData(String data, String bodyType) {
            super(data, bodyType);
        }
    }

    /** A body from the Data of the reply's Body element. */
    public static class StreamData extends BodyData {
        public StreamData(String data, String bodyType) {
            super(data, bodyType);
        }
    }
}
