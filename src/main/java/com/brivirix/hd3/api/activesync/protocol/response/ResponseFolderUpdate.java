/*
 * Wraps a FolderUpdate command response and exposes its status and sync key. The constructor
 * builds a FolderUpdate element from the decoded WBXML root. A failed build leaves the field null,
 * and both getters then return null rather than throwing.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderUpdateElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseFolderUpdate extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_UPDATE;

    /**
     * Null when the root element could not form a FolderUpdate element.
     */
    private FolderUpdateElement mFolderUpdate;

    public ResponseFolderUpdate(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        try {
            // An EASResponseException is dropped here, so the object is still created. Errors from
            // the base constructor are not caught and propagate to the caller.
            mFolderUpdate = FolderUpdateElement.createInstance(getRootElement());
        } catch (EASResponseException ignore) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public FolderUpdateElement getTopElement() {
        return mFolderUpdate;
    }

    public StatusElement getStatus() {
        return (mFolderUpdate != null) ? mFolderUpdate.mStatus : null;
    }

    public SyncKeyElement getSyncKey() {
        return (mFolderUpdate != null) ? mFolderUpdate.mSyncKey : null;
    }
}
