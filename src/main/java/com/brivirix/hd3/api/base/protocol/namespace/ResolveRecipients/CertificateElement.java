/*
 * Wraps the text of one Certificate child of a reply's Certificates as a typed value in the
 * ResolveRecipients namespace.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * A recipient's full X.509 certificate, as base64 text.
 */
public class CertificateElement extends StringElement {

    private CertificateElement(String value) {
        super("ResolveRecipients:", "Certificate", value);
    }

    public static CertificateElement createInstance(Element e) {
        // A null element gives null, so an absent child stays absent rather than becoming an empty
        // value.
        return e == null ? null : new CertificateElement(text(e));
    }
}
