package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.domain.platform.IHttpClient;

/**
 * Base class for ActiveSync HTTP requests without
 * a request body
 */
public abstract class EASRequestWithNoBody extends EASRequest {

    public EASRequestWithNoBody(IHttpClient client) {
        this(client, "POST");
    }

    public EASRequestWithNoBody(IHttpClient client, String method) {
        super(client, method);
        // Leaves mBody null, so toString prints no body section.
        mBody = null;
    }
}
