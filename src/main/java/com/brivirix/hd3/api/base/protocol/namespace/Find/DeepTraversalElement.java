package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;

/**
 * Asks a Find to look in the subfolders of the given folder too.
 */
public class DeepTraversalElement extends EmptyElement {

    /**
     * Has no content; to stay in one folder, pass null instead.
     */
    public DeepTraversalElement() {
        super("Find:", "DeepTraversal");
    }
}
