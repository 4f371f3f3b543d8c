/*
 * Wraps a ValidateCert element as an ActiveSync request with a WBXML body, reporting VALIDATE_CERT
 * as its command.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.ValidateCertElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestValidateCert extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.VALIDATE_CERT;

    public RequestValidateCert(final IHttpClient client, final FileManager fileManager, final ValidateCertElement cert)
            throws SetURIException, WbxmlException {
        // The element and file manager go to the base constructor first, then setURI() follows.
        // The constructor declares WbxmlException and SetURIException for the caller to handle.
        super(client, fileManager, cert);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
