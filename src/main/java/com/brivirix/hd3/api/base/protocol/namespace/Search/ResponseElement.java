package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The reply part of a Search: the store that was searched, with its results.
 */
public class ResponseElement extends TopLevelElement {

    public final StoreElement mStore;

    private ResponseElement(StoreElement store) {
        super("Search:", "Response");
        mStore = store;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStore};
    }

    /**
     * @param name the store that the request searched
     */
    public static ResponseElement createInstance(NameElement name, Element e) {
        // The store name is passed down so the results' properties are parsed in the right code
        // page. A null element gives null.
        return e == null ? null : new ResponseElement(StoreElement.createInstance(name, child(e, "Store")));
    }
}
