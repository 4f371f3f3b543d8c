/*
 * Request for the NOTIFY command. The superclass converts the NotifyElement into an in-memory
 * WBXML entity, and setURI() then builds the address.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.Notify.NotifyElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestNotify extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.NOTIFY;
    public RequestNotify(final IHttpClient client, final FileManager fileManager, final NotifyElement notify) throws WbxmlException, SetURIException {
        super(client, fileManager, notify);
        // Runs only after a successful body conversion; its SetURIException aborts construction.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
