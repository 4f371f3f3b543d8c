/*
 * Represents a GetAttachment command response whose body is binary rather than WBXML. It adds
 * nothing beyond reporting its command; reading the body is left to the binary base class.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseGetAttachment extends EASResponseWithBinaryBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_ATTACHMENT;

    public ResponseGetAttachment(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException {
        super(fileManager, response);
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

}
