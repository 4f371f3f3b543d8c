/*
 * Bodiless GET_ATTACHMENT request that stores an attachment name and exposes it through the
 * getAttachmentName override.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.domain.platform.IHttpClient;

public final class RequestGetAttachment extends EASRequestWithNoBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_ATTACHMENT;
    private final String mAttachmentName;

    public RequestGetAttachment(final IHttpClient client, final String attachmentName) throws SetURIException {
        super(client);
        // The name is stored before setURI(), so getAttachmentName already returns it while the
        // URI is built; a null name is kept as is.
        mAttachmentName = attachmentName;
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public String getAttachmentName() {
        return mAttachmentName;
    }
}
