/*
 * Models Find both ways: createInstance with a search id and a search builds a request whose reply
 * fields are null, and createInstance with a parsed element builds a reply holding only its status
 * and response. children() returns all four fields in one order, so the fields a side leaves unset
 * appear there as null.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Find: the request gives a search id and the search to run; the reply a status and the results.
 */
public class FindElement extends TopLevelElement {

    public final SearchIdElement mSearchId;
    public final ExecuteSearchElement mExecuteSearch;
    public final StatusElement mStatus;
    public final ResponseElement mResponse;

    private FindElement(SearchIdElement searchId, ExecuteSearchElement executeSearch, StatusElement status,
                        ResponseElement response) {
        super("Find:", "Find");
        mSearchId = searchId;
        mExecuteSearch = executeSearch;
        mStatus = status;
        mResponse = response;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mSearchId, mExecuteSearch, mStatus, mResponse};
    }

    public static FindElement createInstance(SearchIdElement searchId, ExecuteSearchElement executeSearch) {
        return new FindElement(searchId, executeSearch, null, null);
    }

    public static FindElement createInstance(Element e) throws EASResponseException {
        requireName(e, "Find");
        // Both children are optional: a missing Response gives a null mResponse, not an empty one.
        return new FindElement(null, null, StatusElement.createInstance(child(e, "Status")),
                ResponseElement.createInstance(child(e, "Response")));
    }
}
