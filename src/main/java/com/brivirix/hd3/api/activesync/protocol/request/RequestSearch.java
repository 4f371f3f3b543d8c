/*
 * Wraps a Search element as an ActiveSync request with a WBXML body and reports SEARCH as its
 * command.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.Search.SearchElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestSearch extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEARCH;

    public RequestSearch(final IHttpClient client, final FileManager fileManager, final SearchElement s) throws WbxmlException, SetURIException {
        // The element goes to the base constructor with the file manager. setURI() follows with no
        // arguments and takes whatever it needs from the base request.
        super(client, fileManager, s);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
