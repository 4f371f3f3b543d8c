/*
 * Reads one Response of a GetItemEstimate reply into a status and a collection, each built by its
 * own createInstance from the matching child. There is no public constructor, so this type only
 * comes from replies.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The estimate of one collection in a GetItemEstimate reply: a status and the collection.
 */
public class ResponseElement extends TopLevelElement {

    public final StatusElement mStatus;
    public final CollectionElement mCollection;

    private ResponseElement(StatusElement status, CollectionElement collection) {
        super("GetItemEstimate:", "Response");
        mStatus = status;
        mCollection = collection;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mCollection};
    }

    /**
     * A null element gives null. Both child factories also return null for null, so a missing
     * child leaves its field null.
     */
    public static ResponseElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        return new ResponseElement(StatusElement.createInstance(child(e, "Status")),
                CollectionElement.createInstance(child(e, "Collection")));
    }
}
