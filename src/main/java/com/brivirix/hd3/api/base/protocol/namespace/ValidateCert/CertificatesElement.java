/*
 * Wraps the certificates to validate as the Certificates element of a ValidateCert request, with
 * children() giving the constructor's array as its one child.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ValidateCert;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The certificates to validate.
 */
public class CertificatesElement extends TopLevelElement {

    public final CertificateElement[] mCertificate;

    public CertificatesElement(CertificateElement[] certificate) {
        super("ValidateCert:", "Certificates");
        // The array is kept by reference, so later changes to it show in the content.
        mCertificate = certificate;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mCertificate};
    }
}
