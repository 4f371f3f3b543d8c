package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * The number of valid certificates that the server found for a recipient.
 */
public class CertificateCountElement extends IntegerElement {

    private CertificateCountElement(String value) {
        super("ResolveRecipients:", "CertificateCount", value);
    }

    public static CertificateCountElement createInstance(Element e) {
        // The reply's text is passed on unparsed; an absent child yields null.
        return e == null ? null : new CertificateCountElement(text(e));
    }
}
