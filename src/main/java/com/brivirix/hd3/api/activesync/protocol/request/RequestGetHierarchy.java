/*
 * Bodiless GET_HIERARCHY request: the constructor takes only the client, so no element is
 * serialized, and setURI() builds the address.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestGetHierarchy extends EASRequestWithNoBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_HIERARCHY;

    public RequestGetHierarchy(final IHttpClient client) throws SetURIException {
        super(client);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
