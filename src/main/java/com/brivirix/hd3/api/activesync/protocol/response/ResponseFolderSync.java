/*
 * Wraps a FolderSync command response. The base class decodes the WBXML body, and the constructor
 * builds a FolderSync element from its root, which callers reach only through getTopElement. If
 * the build throws, the exception is dropped and getTopElement returns null, so callers must
 * null-check the result.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseFolderSync extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_SYNC;

    /**
     * Set once in the constructor; null if the root is not a valid FolderSync element.
     */
    private FolderSyncElement mFolderSync;

    public ResponseFolderSync(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        try {
            mFolderSync = FolderSyncElement.createInstance(getRootElement());
        } catch (EASResponseException ignore) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public FolderSyncElement getTopElement() {
        return mFolderSync;
    }

}
