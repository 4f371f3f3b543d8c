/*
 * Wraps a GetItemEstimate command response and provides static lookups over a parsed
 * GetItemEstimate element. The constructor builds that element from the decoded WBXML root and
 * leaves it null if the build fails. Callers fetch the element with getTopElement and pass it to
 * the static helpers. getEstimate goes through getCollection, which, like getStatus, walks the
 * response array for the entry whose collection id matches the one asked for.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.EstimateElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.GetItemEstimateElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.StatusElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseGetItemEstimate extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_ITEM_ESTIMATE;

    private GetItemEstimateElement mGetItemEstimate;

    public ResponseGetItemEstimate(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        try {
            mGetItemEstimate = GetItemEstimateElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public GetItemEstimateElement getTopElement() {
        return mGetItemEstimate;
    }

    /**
     * Static and null-tolerant, so callers may pass a top element that failed to parse; a null
     * element yields null.
     */
    public static ResponseElement[] getResponse(GetItemEstimateElement topElement) {
        return (topElement != null) ? topElement.mResponse : null;
    }

    /**
     * Returns the status of the first response whose collection id value compares equal to the
     * given id's value. Responses without a collection are skipped. A null top element, or no
     * match, gives null.
     */
    public static StatusElement getStatus(GetItemEstimateElement topElement, CollectionIdElement id) {
        ResponseElement[] response = getResponse(topElement);
        if (response == null) {
            return null;
        }
        for (ResponseElement responseElement : response) {
            if (responseElement.mCollection != null) {
                if (responseElement.mCollection.mCollectionId.value().compareTo(id.value()) == 0) {
                    return responseElement.mStatus;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same first-match rule as getStatus but returns the collection itself. For example,
     * with responses for collections A then B, asking for B skips the A entry and returns B's
     * collection.
     */
    public static CollectionElement getCollection(GetItemEstimateElement topElement, CollectionIdElement id) {
        ResponseElement[] response = getResponse(topElement);
        if (response == null) {
            return null;
        }
        for (ResponseElement responseElement : response) {
            if (responseElement.mCollection != null) {
                if (responseElement.mCollection.mCollectionId.value().compareTo(id.value()) == 0) {
                    return responseElement.mCollection;
                }
            }
        }
        return null;
    }

    /**
     * Null when no collection matches; otherwise the estimate child of the matched collection.
     */
    public static EstimateElement getEstimate(GetItemEstimateElement topElement, CollectionIdElement id) {
        CollectionElement collection = getCollection(topElement, id);
        return (collection != null) ? collection.mEstimate : null;
    }

}
