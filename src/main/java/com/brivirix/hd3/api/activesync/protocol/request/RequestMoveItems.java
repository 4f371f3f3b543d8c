/*
 * Request for the MOVE_ITEMS command. The MoveItemsElement becomes an in-memory WBXML entity
 * through the superclass, and then setURI() assigns the address.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestMoveItems extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.MOVE_ITEMS;
    public RequestMoveItems(final IHttpClient client, final FileManager fileManager, final MoveItemsElement moveItems) throws WbxmlException, SetURIException {
        super(client, fileManager, moveItems);
        // Called after the entity exists; a SetURIException here leaves the constructor.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
