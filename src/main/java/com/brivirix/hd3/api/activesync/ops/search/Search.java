/*
 * Forwards execute, getExtra and setDebug to the SearchImpl given at construction, so any search
 * kind runs through one type.
 */
package com.brivirix.hd3.api.activesync.ops.search;

import android.os.Bundle;

public class Search {
    private SearchImpl mSearch;

    public Search(SearchImpl search) {
        mSearch = search;
    }

    public Bundle execute() {
        return mSearch.execute();
    }

    public Object getExtra() {
        return mSearch.getExtra();
    }

    public void setDebug(final boolean debug) {
        mSearch.setDebug(debug);
    }
}
