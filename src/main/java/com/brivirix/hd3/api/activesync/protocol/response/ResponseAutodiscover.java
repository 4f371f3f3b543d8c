/*
 * Represents an Autodiscover reply. The XML superclass has already read and parsed the body, and
 * this constructor wraps the root element in an AutoDiscoverElement, which getTopElement and
 * getResponseElement expose.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.XmlException;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.AutoDiscoverElement;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.ResponseElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

/**
 * Class to represent a response to the "Autodiscover" command.
 */
public class ResponseAutodiscover extends EASResponseWithXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.AUTODISCOVER;
    private AutoDiscoverElement mAutoDiscover;

    public ResponseAutodiscover(final FileManager fileManager, final NxConnectionResponseBase response)
            throws EASClientException, NxHttpResponseException, XmlException {
        super(fileManager, response);
        try {
            // When the body was empty or had no root, getRootElement throws and the exception is
            // swallowed, which leaves mAutoDiscover null.
            mAutoDiscover = AutoDiscoverElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public AutoDiscoverElement getTopElement() {
        return mAutoDiscover;
    }

    public ResponseElement[] getResponseElement() {
        // Null when no AutoDiscoverElement was built; otherwise it returns the element's own
        // mResponse field without copying it.
        return mAutoDiscover != null ? mAutoDiscover.mResponse : null;
    }
}
