/*
 * Request for the FOLDER_UPDATE command. The FolderUpdateElement is serialized to in-memory WBXML
 * by the superclass, and the URI follows.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderUpdateElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestFolderUpdate extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_UPDATE;

    public RequestFolderUpdate(final IHttpClient client, final FileManager fileManager, final FolderUpdateElement folderUpdate) throws SetURIException, WbxmlException {
        super(client, fileManager, folderUpdate);
        // WbxmlException from the body conversion or SetURIException from setting the address
        // aborts construction.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
