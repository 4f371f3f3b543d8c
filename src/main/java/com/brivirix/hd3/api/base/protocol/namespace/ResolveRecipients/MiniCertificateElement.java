package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * A recipient's mini certificate (the encryption parts of its certificate), as base64 text.
 */
public class MiniCertificateElement extends StringElement {

    private MiniCertificateElement(String value) {
        super("ResolveRecipients:", "MiniCertificate", value);
    }

    public static MiniCertificateElement createInstance(Element e) {
        // As with Certificate, the base64 text is kept as received and not decoded here.
        return e == null ? null : new MiniCertificateElement(text(e));
    }
}
