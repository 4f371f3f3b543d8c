/*
 * Wraps a SmartForward reply that carries a WBXML body. The constructor converts the root into a
 * SmartForwardElement, and getStatus reads its ComposeMail Status child. It reports the same
 * SMART_FORWARD command as the body-less variant.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SmartForwardElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.StatusElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseSmartForward2010 extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_FORWARD;

    private SmartForwardElement mSmartForward;

    public ResponseSmartForward2010(
            FileManager fileManager,
            NxConnectionResponseBase connectionResponse)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, connectionResponse);
        try {
            // A failed conversion is swallowed, so mSmartForward stays null and both getTopElement
            // and getStatus return null.
            mSmartForward = SmartForwardElement.createInstance(getRootElement());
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
    public SmartForwardElement getTopElement() {
        return mSmartForward;
    }

    /**
     * Null here means either that the conversion failed or that the reply had no Status element;
     * the two cases cannot be told apart.
     */
    public StatusElement getStatus() {
        return (mSmartForward != null) ? mSmartForward.mStatus : null;
    }
}
