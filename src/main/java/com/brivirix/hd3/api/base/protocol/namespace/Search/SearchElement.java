package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Search: the request names the store to look in with its query and options; the reply gives a
 * status and the store's results.
 */
public class SearchElement extends TopLevelElement {

    /**
     * Null in a request; a parsed reply sets mStatus and mResponse and leaves mStore null.
     */
    public final StatusElement mStatus;
    public final StoreElement mStore;
    public final ResponseElement mResponse;

    /**
     * Builds a request. Status and response stay null.
     */
    public SearchElement(StoreElement store) {
        this(null, store, null);
    }

    private SearchElement(StatusElement status, StoreElement store, ResponseElement response) {
        super("Search:", "Search");
        mStatus = status;
        mStore = store;
        mResponse = response;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mStore, mResponse};
    }

    /**
     * @param name the store that the request searched, which the reply doesn't repeat: it tells
     *             how to read the properties of the results
     */
    public static SearchElement createInstance(NameElement name, Element e) throws EASResponseException {
        // The element's name is checked before any child is read.
        requireName(e, "Search");
        // The name is passed down because the reply doesn't repeat the store. The results are read
        // against the store that was searched.
        return new SearchElement(StatusElement.createInstance(child(e, "Status")), null,
                ResponseElement.createInstance(name, child(e, "Response")));
    }
}
