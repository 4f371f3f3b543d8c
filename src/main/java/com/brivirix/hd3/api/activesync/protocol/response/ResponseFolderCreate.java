/*
 * Wraps a FolderCreate command response and exposes the status, sync key and new folder server id.
 * The base class decodes the WBXML body, and the constructor builds a FolderCreate element from
 * its root for the getters to read. A failed element build leaves the field null, so each getter
 * returns null rather than throwing.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderCreateElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.ServerIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public final class ResponseFolderCreate extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_CREATE;

    /**
     * Null when the root element could not be turned into a FolderCreate element.
     */
    private FolderCreateElement mFolderCreate;

    public ResponseFolderCreate(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        // An EASResponseException is caught and dropped, so construction still succeeds while the
        // top element stays null. HTTP and WBXML errors from the base constructor still propagate
        // to the caller.
        try {
            mFolderCreate = FolderCreateElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public FolderCreateElement getTopElement() {
        return mFolderCreate;
    }

    public StatusElement getStatus() {
        return (mFolderCreate != null) ? mFolderCreate.mStatus : null;
    }

    public SyncKeyElement getSyncKey() {
        return (mFolderCreate != null) ? mFolderCreate.mSyncKey : null;
    }

    public ServerIdElement getServerId() {
        return (mFolderCreate != null) ? mFolderCreate.mServerId : null;
    }

}
