package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;

/**
 * Asks a mailbox search to look in the subfolders of the given folders too.
 */
public class DeepTraversalElement extends EmptyElement {

    /**
     * It carries no value; its presence alone is the request.
     */
    public DeepTraversalElement() {
        super("Search:", "DeepTraversal");
    }
}
