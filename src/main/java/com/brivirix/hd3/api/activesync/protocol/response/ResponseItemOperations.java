/*
 * Wraps an ItemOperations command response, which may carry a WBXML body and a multipart payload.
 * Either constructor lets the base class read the response, with the second also passing a cache
 * directory through. Each then builds the ItemOperations element from the root and stores the
 * multipart response the base class reports. getMultiPartResponse is overridden to return that
 * stored value.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.msmultipart.MultiPartResponse;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseItemOperations extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;

    private ItemOperationsElement mItemOperations;
    /**
     * Captured from the base class after the element is built, and returned by the override below.
     */
    private MultiPartResponse mMultiPartResponse;

    public ResponseItemOperations(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        try {
            mItemOperations = ItemOperationsElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
        // Calls the superclass version explicitly because the override below would return this
        // field, which is still unset at this point.
        mMultiPartResponse = super.getMultiPartResponse();
    }

    public ResponseItemOperations(FileManager fileManager, NxConnectionResponseBase response, String cacheDir)
            throws NxHttpResponseException, WbxmlException {
        // cacheDir is only handed on to the base class constructor.
        super(fileManager, response, cacheDir);
        try {
            mItemOperations = ItemOperationsElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
        mMultiPartResponse = super.getMultiPartResponse();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public ItemOperationsElement getTopElement() {
        return mItemOperations;
    }

    @Override
    public MultiPartResponse getMultiPartResponse() {
        return mMultiPartResponse;
    }

}
