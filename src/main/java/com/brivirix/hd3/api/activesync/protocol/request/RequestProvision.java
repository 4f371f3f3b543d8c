/*
 * Wraps a Provision element as an ActiveSync request with a WBXML body, reporting PROVISION as its
 * command.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.ProvisionElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestProvision extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PROVISION;

    public RequestProvision(final IHttpClient client, final FileManager fileManager, final ProvisionElement provision)
            throws SetURIException, WbxmlException {
        // The base constructor takes the element and file manager first. setURI() runs only after
        // it returns, on the already built base request.
        super(client, fileManager, provision);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
