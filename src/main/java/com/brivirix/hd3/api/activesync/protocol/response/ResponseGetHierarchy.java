/*
 * Wraps a GetHierarchy command response by parsing the decoded WBXML root into a Folders element
 * that lists folders. Callers can take the whole folder array or look up the server id of the
 * first folder with a given type. A failed build leaves the field null, and both accessors then
 * return null.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FoldersElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.ServerIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.TypeElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseGetHierarchy extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_HIERARCHY;

    private FoldersElement mGetHierarchy;

    public ResponseGetHierarchy(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        try {
            mGetHierarchy = FoldersElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public FoldersElement getTopElement() {
        return mGetHierarchy;
    }

    public FolderElement[] getFolder() {
        return (mGetHierarchy != null) ? mGetHierarchy.mFolder : null;
    }

    /**
     * Scans folders in array order and returns the server id of the first one whose type is the
     * same object as the argument. The comparison is by reference with ==, not equals. If two
     * folders match, the earlier one wins; no match gives null.
     */
    public ServerIdElement getServerId(TypeElement type) {
        if (mGetHierarchy != null) {
            for (FolderElement elem : mGetHierarchy.mFolder) {
                if (elem.mType == type) {
                    return elem.mServerId;
                }
            }
        }
        return null;
    }

}
