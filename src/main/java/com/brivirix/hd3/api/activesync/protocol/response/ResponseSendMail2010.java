/*
 * Wraps a SendMail reply that carries a WBXML body. The constructor converts the parsed root into
 * a SendMailElement, and getStatus reads its Status child. The same SEND_MAIL command is reported
 * as by the body-less variant.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SendMailElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.StatusElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseSendMail2010 extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;

    private SendMailElement mSendMail;

    public ResponseSendMail2010(
            FileManager fileManager,
            NxConnectionResponseBase connectionResponse)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, connectionResponse);
        try {
            // If createInstance throws EASResponseException, the error is swallowed and mSendMail
            // stays null, so getTopElement and getStatus both return null.
            mSendMail = SendMailElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    /* (非 Javadoc)
     * @see com.brivirix.hd3.api.activesync.protocol.response.EASResponseWithWbxmlBody#getTopElement()
     */
    @Override
    public SendMailElement getTopElement() {
        return mSendMail;
    }

    /**
     * Returns null both when the body could not be converted and when the reply simply has no
     * Status element.
     */
    public StatusElement getStatus() {
        return (mSendMail != null) ? mSendMail.mStatus : null;
    }
}
