/*
 * Models the SendMail reply that carries no body; all response handling comes from the superclass,
 * and this class only reports SEND_MAIL as its command.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseSendMail extends EASResponseWithNoBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;

    public ResponseSendMail(
            FileManager fileManager,
            NxConnectionResponseBase connectionResponse) throws NxHttpResponseException {
        super(fileManager, connectionResponse);
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
