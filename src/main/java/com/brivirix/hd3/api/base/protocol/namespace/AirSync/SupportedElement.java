package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * Sent with the first Sync of a collection: the properties the client keeps, so that the server
 * leaves the others alone when the client changes an item (each an empty tag of the class's code
 * page).
 */
public class SupportedElement extends TopLevelElement {

    /**
     * The array is kept as passed, not copied: changing it afterwards changes what is written.
     */
    private final TopLevelElement[] mProperties;

    public SupportedElement(TopLevelElement... properties) {
        super("AirSync:", "Supported");
        mProperties = properties;
    }

    @Override
    protected Object[] children() {
        // The whole array goes in as one child entry.
        return new Object[]{mProperties};
    }
}
