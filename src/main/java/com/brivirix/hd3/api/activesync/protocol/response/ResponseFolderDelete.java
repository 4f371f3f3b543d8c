/*
 * Wraps a FolderDelete command response and exposes its status and sync key. The constructor
 * builds a FolderDelete element from the decoded WBXML root. If the element cannot be built, the
 * field stays null and both getters return null.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderDeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public final class ResponseFolderDelete extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_DELETE;

    /**
     * Null when building the element from the root failed.
     */
    private FolderDeleteElement mFolderDelete;

    public ResponseFolderDelete(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        // Only EASResponseException is caught here. NxHttpResponseException and WbxmlException
        // raised by the base constructor still reach the caller.
        try {
            mFolderDelete = FolderDeleteElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public FolderDeleteElement getTopElement() {
        return mFolderDelete;
    }

    public StatusElement getStatus() {
        return (mFolderDelete != null) ? mFolderDelete.mStatus : null;
    }

    public SyncKeyElement getSyncKey() {
        return (mFolderDelete != null) ? mFolderDelete.mSyncKey : null;
    }

}
