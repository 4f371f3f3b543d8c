/*
 * Models the SmartForward reply that has no body; the superclass handles the response, and this
 * class only reports SMART_FORWARD as its command.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseSmartForward extends EASResponseWithNoBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_FORWARD;

    public ResponseSmartForward(
            FileManager fileManager,
            NxConnectionResponseBase connectionResponse) throws NxHttpResponseException {
        super(fileManager, connectionResponse);
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
