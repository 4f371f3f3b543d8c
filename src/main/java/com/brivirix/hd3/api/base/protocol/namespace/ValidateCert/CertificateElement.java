package com.brivirix.hd3.api.base.protocol.namespace.ValidateCert;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * A certificate to validate, or one of its chain: the base64 text of its DER encoding.
 */
public class CertificateElement extends StringElement {

    /**
     * The base64 text is escaped but not checked or re-wrapped.
     */
    public CertificateElement(String value) {
        super("ValidateCert:", "Certificate", value);
    }
}
