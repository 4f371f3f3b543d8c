/*
 * Wraps the URL text of an Autodiscover reply's server; a missing element gives null.
 */
package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The URL of an Autodiscover server.
 */
public class UrlElement extends StringElement {

    private UrlElement(String value) {
        super(AutoDiscoverElement.RESPONSE_SCHEMA, "Url", value);
    }

    /**
     * ServerElement keeps that null as its mUrl.
     */
    public static UrlElement createInstance(Element e) {
        return e == null ? null : new UrlElement(text(e));
    }
}
