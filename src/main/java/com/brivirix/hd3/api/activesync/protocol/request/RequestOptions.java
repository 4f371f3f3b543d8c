/*
 * Builds a bodiless ActiveSync OPTIONS request. The constructor sets the Host and User-Agent
 * headers, then has the inherited client build the URI from the ActiveSync path. Finally it
 * asserts that the request uses HTTP/1.1. toString renders the request line followed by the
 * headers.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.Assert;
import com.brivirix.hd3.api.base.protocol.EAS;
import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.net.URI;

public class RequestOptions extends EASRequestWithNoBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.OPTIONS;

    public RequestOptions(final IHttpClient client, final URI uri, final String hostUrl, final String userAgent) {
        super(client, "OPTIONS");
        setHeader("Host", hostUrl);
        setHeader("User-Agent", userAgent);
        setURI(mClient.makeRequestUri(EAS.ACTIVESYNC_PATH, null));
        Assert.assertEquals("ActiveSync protocol works on HTTP/1.1 only...", getProtocolVersion(), "HTTP/1.1");
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public String toString() {
        // Each line, the request line first and then every header, ends in CRLF. No blank line is
        // appended after the last header.
        StringBuilder sb = new StringBuilder();
        sb.append(getRequestLine());
        sb.append("\r\n");
        for (NxConnectionHeader header : getAllHeaders()) {
            sb.append(header);
            sb.append("\r\n");
        }

        return sb.toString();
    }
}
