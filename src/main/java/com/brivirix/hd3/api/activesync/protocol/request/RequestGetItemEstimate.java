/*
 * Request for the GET_ITEM_ESTIMATE command. The superclass converts the GetItemEstimateElement to
 * an in-memory WBXML entity, and setURI() then assigns the address.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.GetItemEstimateElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestGetItemEstimate extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_ITEM_ESTIMATE;

    public RequestGetItemEstimate(final IHttpClient client, final FileManager fileManager, final GetItemEstimateElement getItemEstimate) throws SetURIException, WbxmlException {
        super(client, fileManager, getItemEstimate);
        // Runs after the body conversion; either step failing aborts construction with the
        // matching exception.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
