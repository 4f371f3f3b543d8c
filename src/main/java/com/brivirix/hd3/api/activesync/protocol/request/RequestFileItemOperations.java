/*
 * ItemOperations request whose element is sent as in-memory WBXML. It also carries a long id,
 * exposed through the getLongId override.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public class RequestFileItemOperations extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;
    /**
     * Kept as passed in; nothing here checks it for null.
     */
    private final String mLongId;

    public RequestFileItemOperations(final IHttpClient client, final FileManager fileManager, ItemOperationsElement itemOperations, String longId) throws WbxmlException, SetURIException {
        super(client, fileManager, itemOperations);
        // The long id is assigned before setURI() runs, so getLongId already returns it while the
        // URI is built.
        mLongId = longId;
        setURI();
    }

    @Override
    public String getLongId() {
        return mLongId;
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
