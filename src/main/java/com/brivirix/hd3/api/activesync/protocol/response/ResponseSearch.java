/*
 * Wraps the server's reply to a Search command. The superclass constructor reads the WBXML body
 * and exposes its root element, and the constructor here turns that root into a SearchElement
 * tree, keyed by the Name element of the request. If that conversion fails, mSearch stays null and
 * every accessor returns null. The static helpers walk Search, then Response, then Store, then
 * Result, Range or Total, checking for null at each step, so a missing element anywhere gives null
 * instead of an exception.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.Search.NameElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.RangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.ResultElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.SearchElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.StoreElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.TotalElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class ResponseSearch extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEARCH;

    public SearchElement mSearch;

    /**
     * reqName is the Name element sent in the request; createInstance receives it together with
     * the parsed root, so the same request element must be supplied here.
     */
    public ResponseSearch(
            FileManager fileManager,
            NxConnectionResponseBase connectionResponse,
            NameElement reqName)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, connectionResponse);
        try {
            // An EASResponseException is swallowed, so construction still succeeds and the caller
            // sees mSearch as null.
            mSearch = SearchElement.createInstance(reqName, getRootElement());
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    /* (非 Javadoc)
     * @see com.brivirix.hd3.api.activesync.protocol.response.EASResponseWithWbxmlBody#getTopElement()
     */
    @Override
    public SearchElement getTopElement() {
        return mSearch;
    }

    /**
     * This is static and takes any SearchElement, not only mSearch, and passing null is allowed.
     */
    public static StatusElement getStatus(SearchElement search) {
        return (search != null) ? search.mStatus : null;
    }

    public static ResponseElement getResponse(SearchElement search) {
        return (search != null) ? search.mResponse : null;
    }

    /**
     * Returns null when mSearch, mResponse or mStore is missing, like getResult.
     */
    public ResultElement[] getResults() {
        // The checks run left to right and stop at the first null, so mResponse is never read from
        // a null mSearch, nor mStore from a null mResponse.
        if ((mSearch == null) || mSearch.mResponse == null || mSearch.mResponse.mStore == null) {
            return null;
        }
        return mSearch.mResponse.mStore.mResult;
    }

    /**
     * getResult, getRange and getTotal all build on this, so a null at the Search or Response
     * level also gives them null.
     */
    public static StoreElement getStore(SearchElement search) {
        ResponseElement response = getResponse(search);
        return (response != null) ? response.mStore : null;
    }

    public static ResultElement[] getResult(SearchElement search) {
        StoreElement store = getStore(search);
        return (store != null) ? store.mResult : null;
    }

    public static RangeElement getRange(SearchElement search) {
        StoreElement store = getStore(search);
        return (store != null) ? store.mRange : null;
    }

    public static TotalElement getTotal(SearchElement search) {
        StoreElement store = getStore(search);
        return (store != null) ? store.mTotal : null;
    }
}
