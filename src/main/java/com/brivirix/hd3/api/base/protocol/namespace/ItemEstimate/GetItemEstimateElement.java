/*
 * Joins the request and reply of GetItemEstimate. The public constructor sets the Collections
 * block with no responses. createInstance checks the tag, then turns each Response child into a
 * ResponseElement through each.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * GetItemEstimate: the request lists the collections to estimate; the reply gives one Response
 * per collection (null when none).
 */
public class GetItemEstimateElement extends TopLevelElement {

    public final CollectionsElement mCollections;
    public final ResponseElement[] mResponse;

    /**
     * mResponse stays null here; responses appear only on a separate object built by
     * createInstance.
     */
    public GetItemEstimateElement(CollectionsElement collections) {
        this(collections, null);
    }

    private GetItemEstimateElement(CollectionsElement collections, ResponseElement[] response) {
        super("GetItemEstimate:", "GetItemEstimate");
        mCollections = collections;
        mResponse = response;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mCollections, mResponse};
    }

    public static GetItemEstimateElement createInstance(Element e) throws EASResponseException {
        requireName(e, "GetItemEstimate");
        // mCollections is passed as null, so on a parsed reply the per-collection results are read
        // only from mResponse.
        return new GetItemEstimateElement(null,
                each(e, "Response", ResponseElement::createInstance, ResponseElement[]::new));
    }
}
