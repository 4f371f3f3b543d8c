package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.model.MessageBody;

import java.io.InputStream;

/**
 * Stores a message from its whole MIME (a full download), as its UpdaterConfigure says, and
 * gives back the bodies read from it.
 */
public interface IFullMessageUpdater {

    /**
     * @param messageId the row of the message
     * @param mime      the message's MIME (RFC 5322); read to its end, not closed
     * @param secureMsg whether the message is rights-protected (IRM)
     * @return the plain text and HTML bodies of the MIME, null where it has none
     */
    MessageBody update(long messageId, InputStream mime, boolean secureMsg);
}
