package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * A store of a Search: the request names it (Mailbox, GAL or DocumentLibrary) with the query and
 * options; the reply gives its status, the results of the range asked for (null when none), the
 * range returned and the total number of matches.
 */
public class StoreElement extends TopLevelElement {

    /**
     * Request fields, null in a parsed reply.
     */
    private final NameElement mName;
    private final QueryElement mQuery;
    private final OptionsElement mOptions;
    /**
     * Reply fields, null in a request.
     */
    public final StatusElement mStatus;
    public final ResultElement[] mResult;
    public final RangeElement mRange;
    public final TotalElement mTotal;

    private StoreElement(NameElement name, QueryElement query, OptionsElement options, StatusElement status,
                         ResultElement[] result, RangeElement range, TotalElement total) {
        super("Search:", "Store");
        mName = name;
        mQuery = query;
        mOptions = options;
        mStatus = status;
        mResult = result;
        mRange = range;
        mTotal = total;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mName, mQuery, mOptions, mStatus, mResult, mRange, mTotal};
    }

    /** The store of a request; options may be null. */
    public static StoreElement createInstance(NameElement name, QueryElement query, OptionsElement options) {
        // Request side: every reply field stays null.
        return new StoreElement(name, query, options, null, null, null, null);
    }

    /**
     * @param name the store that the request searched
     */
    public static StoreElement createInstance(NameElement name, Element e) {
        // An absent Store gives null, not an empty store.
        if (e == null) {
            return null;
        }
        // The request fields stay null. Each result is read with the searched store's name,
        // because the name tells how to read its properties.
        return new StoreElement(null, null, null,
                StatusElement.createInstance(child(e, "Status")),
                each(e, "Result", result -> ResultElement.createInstance(name, result), ResultElement[]::new),
                RangeElement.createInstance(child(e, "Range")),
                TotalElement.createInstance(child(e, "Total")));
    }
}
