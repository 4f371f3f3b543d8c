/*
 * Autodiscover request that sends its element as plain XML. Its URI comes from a fixed path on the
 * client, not from setURI().
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.UnsupportedEncodingException;

public class RequestAutodiscover extends EASRequestWithXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.AUTODISCOVER;


    public RequestAutodiscover(final IHttpClient client, final TopLevelElement autoDiscover) throws UnsupportedEncodingException {
        super(client, autoDiscover);
        // The client builds the URI from the fixed autodiscover path, with null passed for the
        // second argument.
        setURI(client.makeRequestUri("/autodiscover/autodiscover.xml", null));
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
