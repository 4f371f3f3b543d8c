/*
 * Wraps the display name text of an Autodiscover reply's user, in the mobile sync response
 * namespace.
 */
package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The user's display name in an Autodiscover reply.
 */
public class DisplayNameElement extends StringElement {

    private DisplayNameElement(String value) {
        super(AutoDiscoverElement.RESPONSE_SCHEMA, "DisplayName", value);
    }

    /**
     * A missing element gives null, so UserElement may hold no name.
     */
    public static DisplayNameElement createInstance(Element e) {
        return e == null ? null : new DisplayNameElement(text(e));
    }
}
