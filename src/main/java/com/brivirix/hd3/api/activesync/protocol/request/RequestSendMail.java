/*
 * Sends a message as a raw RFC 822 file body under SEND_MAIL, and exposes a save-in-sent flag
 * through getSaveInSent().
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.domain.platform.IHttpClient;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

public class RequestSendMail extends EASRequestWithRfc822Body {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;

    /**
     * Boxed from the boolean constructor argument, so getSaveInSent() never returns null.
     */
    private final Boolean mSaveInSent;

    public RequestSendMail(final IHttpClient client, final IFile rfc822Flie, final boolean saveInSent) throws SetURIException {
        super(client, rfc822Flie);
        // Assigned before setURI(), so the flag is already set if that call reaches
        // getSaveInSent().
        mSaveInSent = saveInSent;
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public Boolean getSaveInSent() {
        return mSaveInSent;
    }

}
