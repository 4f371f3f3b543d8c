package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * In a Sync reply, the results of the client's changes and fetches of a collection: for each
 * Add its new server id, for each Change that failed its status, for each Fetch the item. Each
 * list is null when empty.
 */
public class ResponsesElement extends TopLevelElement {

    public final AddElement[] mAdd;
    public final ChangeElement[] mChange;
    public final FetchElement[] mFetch;

    private ResponsesElement(AddElement[] add, ChangeElement[] change, FetchElement[] fetch) {
        super("AirSync:", "Responses");
        mAdd = add;
        mChange = change;
        mFetch = fetch;
    }

    @Override
    protected Object[] children() {
        // Change is written before Add, unlike the constructor's argument order.
        return new Object[]{mChange, mAdd, mFetch};
    }

    /**
     * @param klass the class of the collection, whose properties the fetched items' data hold
     */
    public static ResponsesElement createInstance(Element e, ClassElement klass) {
        if (e == null) {
            return null;
        }
        // The requested class also parses Add and Change data. A Change's own Class still
        // overrides it for that Change.
        return new ResponsesElement(
                each(e, "Add", x -> AddElement.createInstance(x, klass), AddElement[]::new),
                each(e, "Change", x -> ChangeElement.createInstance(x, klass), ChangeElement[]::new),
                each(e, "Fetch", x -> FetchElement.createInstance(x, klass), FetchElement[]::new));
    }
}
