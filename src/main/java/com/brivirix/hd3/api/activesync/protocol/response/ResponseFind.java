/*
 * Wraps the WBXML body of a Find command response and exposes its status, response, results, range
 * and total. The constructor parses the root element into a Find element once. The base class
 * decodes the body and supplies that root. If building the Find element throws an
 * EASResponseException, the field stays null and every getter returns null instead of throwing.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.Find.FindElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.RangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.ResultElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.TotalElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseFind extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FIND;

    /**
     * Parsed top element, set once in the constructor; null when the root did not form a valid
     * Find element.
     */
    private FindElement mFind;

    public ResponseFind(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        try {
            mFind = FindElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public FindElement getTopElement() {
        return mFind;
    }

    public StatusElement getStatus() {
        return (mFind != null) ? mFind.mStatus : null;
    }

    public ResponseElement getResponse() {
        return (mFind != null) ? mFind.mResponse : null;
    }

    /**
     * Results, range and total sit under the Response child, so these getters check both levels.
     * They return null if either the Find element or its Response is absent.
     */
    public ResultElement[] getResults() {
        return (mFind != null && mFind.mResponse != null) ? mFind.mResponse.mResult : null;
    }

    public RangeElement getRange() {
        return (mFind != null && mFind.mResponse != null) ? mFind.mResponse.mRange : null;
    }

    public TotalElement getTotal() {
        return (mFind != null && mFind.mResponse != null) ? mFind.mResponse.mTotal : null;
    }

}
