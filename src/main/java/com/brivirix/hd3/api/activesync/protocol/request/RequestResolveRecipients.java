/*
 * Wraps a ResolveRecipients element as an ActiveSync request with a WBXML body. The constructor
 * hands the element and file manager to the base class, then calls setURI(), and getCommand()
 * reports RESOLVE_RECIPIENTS.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestResolveRecipients extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.RESOLVE_RECIPIENTS;

    public RequestResolveRecipients(final IHttpClient client, final FileManager fileManager, final ResolveRecipientsElement resolveRecipients)
            throws WbxmlException, SetURIException {
        // The constructor declares WbxmlException and SetURIException. A throw from either step
        // leaves the caller with no request object.
        super(client, fileManager, resolveRecipients);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
