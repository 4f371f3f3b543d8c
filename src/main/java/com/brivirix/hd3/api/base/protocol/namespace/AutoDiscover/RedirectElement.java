/*
 * Wraps the redirect address text of an Autodiscover action; ResponseElement.getRedirect hands it
 * to the caller.
 */
package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The e-mail address to run Autodiscover for instead.
 */
public class RedirectElement extends StringElement {

    private RedirectElement(String value) {
        super(AutoDiscoverElement.RESPONSE_SCHEMA, "Redirect", value);
    }

    /**
     * A null element gives null, which leaves the action without a redirect.
     */
    public static RedirectElement createInstance(Element e) {
        return e == null ? null : new RedirectElement(text(e));
    }
}
