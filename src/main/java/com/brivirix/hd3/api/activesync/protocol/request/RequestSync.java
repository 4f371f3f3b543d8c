/*
 * Wraps a Sync element as an ActiveSync request with a WBXML body, reporting SYNC as its command.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestSync extends EASRequestWithWbXmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    public RequestSync(final IHttpClient client,
                       final FileManager fileManager, final SyncElement s,
                       boolean fileStream) throws WbxmlException, SetURIException {


        // Unlike the other WBXML requests here, this one forwards the fileStream flag to a
        // four-argument base constructor. What the flag changes is decided there.
        super(client, fileManager, s, fileStream);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
