/*
 * Find request: the superclass turns the FindElement into an in-memory WBXML body, then setURI()
 * builds the address.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.Find.FindElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public class RequestFind extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FIND;

    public RequestFind(final IHttpClient client, final FileManager fileManager, final FindElement find) throws SetURIException, WbxmlException {
        super(client, fileManager, find);
        // setURI() runs only after the superclass has set the entity and headers, and its
        // SetURIException leaves the constructor.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
