package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * A name or address to resolve; a reply's Response repeats it.
 */
public class ToElement extends StringElement {

    /**
     * Public for building requests; the parser reuses it for the name a Response repeats.
     */
    public ToElement(String value) {
        super("ResolveRecipients:", "To", value);
    }

    public static ToElement createInstance(Element e) {
        return e == null ? null : new ToElement(text(e));
    }
}
