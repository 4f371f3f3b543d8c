package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

/**
 * Which certificates ResolveRecipients returns for each recipient: none (1), full X.509
 * certificates (2) or mini certificates (3).
 */
public class CertificateRetrievalElement extends EnumerationElement {

    /**
     * The only setting defined here; values 1 and 3 have no constant.
     */
    public static final CertificateRetrievalElement X509_CERTIFICATE = new CertificateRetrievalElement(2);

    private CertificateRetrievalElement(int value) {
        super("ResolveRecipients:", "CertificateRetrieval", value);
    }
}
