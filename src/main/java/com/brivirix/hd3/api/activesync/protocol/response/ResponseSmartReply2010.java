/*
 * Wraps a SmartReply reply that carries a WBXML body. The constructor converts the root into a
 * SmartReplyElement, and getStatus reads its ComposeMail Status child. It reports the same
 * SMART_REPLY command as the body-less variant.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SmartReplyElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.StatusElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseSmartReply2010 extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_REPLY;

    private SmartReplyElement mSmartReply;

    public ResponseSmartReply2010(
            FileManager fileManager,
            NxConnectionResponseBase connectionResponse)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, connectionResponse);
        try {
            // An EASResponseException is swallowed, so mSmartReply remains null and every accessor
            // returns null.
            mSmartReply = SmartReplyElement.createInstance(getRootElement());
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
    public SmartReplyElement getTopElement() {
        return mSmartReply;
    }

    /**
     * Returns null either when conversion failed or when the Status element is absent.
     */
    public StatusElement getStatus() {
        return (mSmartReply != null) ? mSmartReply.mStatus : null;
    }
}
