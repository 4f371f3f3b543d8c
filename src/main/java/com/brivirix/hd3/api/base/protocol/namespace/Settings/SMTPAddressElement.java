/*
 * Leaf for one SMTP address, built only by createInstance through the each call in
 * EmailAddressesElement, which gives one element per SMTPAddress tag.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * One of the user's SMTP addresses.
 */
public class SMTPAddressElement extends StringElement {

    private SMTPAddressElement(String value) {
        super("Settings:", "SMTPAddress", value);
    }

    public static SMTPAddressElement createInstance(Element e) {
        return e == null ? null : new SMTPAddressElement(text(e));
    }
}
