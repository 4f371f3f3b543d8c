/*
 * Uses the SYNC command with a SyncElement body. The superclass converts the element to in-memory
 * WBXML, and setURI() then assigns the address.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public class RequestMimeFetch extends EASRequestWithWbXmlBody {
    /**
     * Shares the SYNC command value, so getCommand cannot tell this request from other SYNC
     * requests.
     */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    public RequestMimeFetch(final IHttpClient client, final FileManager fileManager, final SyncElement sync) throws WbxmlException, SetURIException {
        super(client, fileManager, sync);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
