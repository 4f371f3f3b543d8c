/*
 * Wraps the request's array of CollectionElement. children() returns the whole array as one entry,
 * and the class has no factory to read it from a reply.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The collections of a GetItemEstimate request.
 */
public class CollectionsElement extends TopLevelElement {

    public final CollectionElement[] mCollection;

    public CollectionsElement(CollectionElement[] collection) {
        super("GetItemEstimate:", "Collections");
        mCollection = collection;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mCollection};
    }
}
