/*
 * Request for the FOLDER_DELETE command. The superclass serializes the FolderDeleteElement into an
 * in-memory WBXML entity before the URI is assigned.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderDeleteElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestFolderDelete extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_DELETE;

    public RequestFolderDelete(final IHttpClient client, final FileManager fileManager, final FolderDeleteElement folderDelete) throws SetURIException, WbxmlException {
        super(client, fileManager, folderDelete);
        // Construction aborts with WbxmlException if conversion fails, or with SetURIException if
        // the address cannot be built.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
