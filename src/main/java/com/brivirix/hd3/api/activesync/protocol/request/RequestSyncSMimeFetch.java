/*
 * Wraps a Sync element as a WBXML-bodied request. It reports the same SYNC command as RequestSync
 * but uses the three-argument base constructor, with no fileStream flag.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public class RequestSyncSMimeFetch extends EASRequestWithWbXmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    public RequestSyncSMimeFetch(final IHttpClient client, final FileManager fileManager, final SyncElement s) throws WbxmlException, SetURIException {
        // setURI() is called once the base constructor has taken the element and file manager.
        super(client, fileManager, s);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
