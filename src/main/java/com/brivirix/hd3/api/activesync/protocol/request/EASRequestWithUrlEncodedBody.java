/*
 * Turns a list of form parameters into both the URL-encoded entity that is sent and a readable
 * body kept for logging.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.base.http.NxURLEncodedFormEntity;
import com.brivirix.hd3.domain.http.NxNameValuePair;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Base class for ActiveSync HTTP requests with
 * URL encoded HTTP body string
 */
public abstract class EASRequestWithUrlEncodedBody extends EASRequest {

    public EASRequestWithUrlEncodedBody(IHttpClient client, List<NxNameValuePair> formParams) throws UnsupportedEncodingException {
        super(client);

        if (formParams != null) {
            StringBuilder body = new StringBuilder();
            for (NxNameValuePair e : formParams) {
                // The log copy shows raw values as "name=value" lines; a null formParams list sets
                // neither the entity nor the body.
                body.append(String.format("%s=%s\n", e.getName(), e.getValue()));
            }
            mBody = body.toString();
            NxURLEncodedFormEntity e = new NxURLEncodedFormEntity(formParams);
            setEntity(e);
        }
    }
}
