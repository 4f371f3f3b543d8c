package com.brivirix.hd3.api.base.protocol.namespace.ValidateCert;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The intermediate certificates of the chain of the certificates to validate.
 */
public class CertificateChainElement extends TopLevelElement {

    public final CertificateElement[] mCertificate;

    public CertificateChainElement(CertificateElement[] certificate) {
        super("ValidateCert:", "CertificateChain");
        mCertificate = certificate;
    }

    @Override
    protected Object[] children() {
        // The array is flattened into one Certificate per entry; a null array leaves
        // CertificateChain empty but still written.
        return new Object[]{mCertificate};
    }
}
