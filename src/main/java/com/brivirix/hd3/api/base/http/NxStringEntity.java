package com.brivirix.hd3.api.base.http;

import java.nio.charset.StandardCharsets;

/**
 * A text request body, in UTF-8.
 */
public class NxStringEntity extends NxByteArrayEntity {

    public NxStringEntity(String text) {
        // The body is always UTF-8 bytes, and the content type names the same charset.
        super(text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
    }
}
