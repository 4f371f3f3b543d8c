/*
 * Wraps the text of a recipient's DisplayName child as a typed value in the ResolveRecipients
 * namespace.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The display name of a resolved recipient.
 */
public class DisplayNameElement extends StringElement {

    private DisplayNameElement(String value) {
        super("ResolveRecipients:", "DisplayName", value);
    }

    public static DisplayNameElement createInstance(Element e) {
        // A null element gives null, so a recipient without a display name keeps a null field.
        return e == null ? null : new DisplayNameElement(text(e));
    }
}
