/*
 * Wraps the text of a recipient's EmailAddress child as a typed value in the ResolveRecipients
 * namespace.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The SMTP address of a resolved recipient.
 */
public class EmailAddressElement extends StringElement {

    private EmailAddressElement(String value) {
        super("ResolveRecipients:", "EmailAddress", value);
    }

    public static EmailAddressElement createInstance(Element e) {
        // A null element gives null, so a recipient without an address keeps a null field.
        return e == null ? null : new EmailAddressElement(text(e));
    }
}
