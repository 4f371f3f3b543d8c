package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;

/**
 * Asks the server to run a mailbox search again instead of using its cached results.
 */
public class RebuildResultsElement extends EmptyElement {

    /**
     * It carries no value; its presence alone asks for the rerun.
     */
    public RebuildResultsElement() {
        super("Search:", "RebuildResults");
    }
}
