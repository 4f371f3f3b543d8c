package com.brivirix.hd3.api.base.protocol.namespace;

/**
 * An element without content whose presence says "true"; an absent one is null.
 */
public abstract class EmptyElement extends TopLevelElement {

    protected EmptyElement(String namespace, String name) {
        super(namespace, name);
    }

    /**
     * Always "true": the element's presence is its whole meaning.
     */
    public String value() {
        return "true";
    }
}
