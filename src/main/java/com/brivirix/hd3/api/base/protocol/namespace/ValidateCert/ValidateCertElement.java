/*
 * Models the ValidateCert command in both directions. The public constructor builds a request from
 * the chain, the certificates and the CRL flag, and leaves the reply fields null. createInstance
 * builds a reply from a parsed element and leaves the request fields null. children() lists all
 * five fields in one fixed order: chain, certificates, CheckCRL, Status, Certificate.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ValidateCert;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * ValidateCert: the request gives the certificates, their chain and whether to check revocation;
 * the reply an overall status and one Certificate status per certificate (null when none).
 */
public class ValidateCertElement extends TopLevelElement {

    public final CertificateChainElement mCertificateChain;
    public final CertificatesElement mCertificates;
    public final CheckCRLElement mCheckCRL;
    public final StatusElement mStatus;
    public final CertificateStatusElement[] mCertificate;

    public ValidateCertElement(CertificateChainElement certificateChain, CertificatesElement certificates,
                               CheckCRLElement checkCRL) {
        // Status and the per-certificate results are set only from a reply, so a request passes
        // null for both.
        this(certificateChain, certificates, checkCRL, null, null);
    }

    private ValidateCertElement(CertificateChainElement certificateChain, CertificatesElement certificates,
                                CheckCRLElement checkCRL, StatusElement status,
                                CertificateStatusElement[] certificate) {
        super("ValidateCert:", "ValidateCert");
        mCertificateChain = certificateChain;
        mCertificates = certificates;
        mCheckCRL = checkCRL;
        mStatus = status;
        mCertificate = certificate;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mCertificateChain, mCertificates, mCheckCRL, mStatus, mCertificate};
    }

    public static ValidateCertElement createInstance(Element e) throws EASResponseException {
        // The root's name is checked before any child is read.
        requireName(e, "ValidateCert");
        // StatusElement.createInstance maps a missing Status child to null. Unlike
        // CertificateStatusElement, each's result is kept as it is, so mCertificate can be null.
        return new ValidateCertElement(null, null, null, StatusElement.createInstance(child(e, "Status")),
                each(e, "Certificate", CertificateStatusElement::createInstance, CertificateStatusElement[]::new));
    }
}
