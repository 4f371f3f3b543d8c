/*
 * Leaf for the primary SMTP address; its private constructor means only createInstance builds it,
 * while EmailAddresses is read from a reply, and a missing tag gives null.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The primary SMTP address of an account.
 */
public class PrimarySmtpAddressElement extends StringElement {

    private PrimarySmtpAddressElement(String value) {
        super("Settings:", "PrimarySmtpAddress", value);
    }

    public static PrimarySmtpAddressElement createInstance(Element e) {
        return e == null ? null : new PrimarySmtpAddressElement(text(e));
    }
}
