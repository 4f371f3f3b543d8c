/*
 * Turns one Certificates element of a ResolveRecipients reply into an object. createInstance reads
 * the Status, CertificateCount and RecipientCount children through their own factories and gathers
 * every Certificate and MiniCertificate child with each. children() then returns the same five
 * values in a fixed order.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * A recipient's certificates: a status, their counts and the full or mini certificates (each
 * list null when absent).
 */
public class CertificatesElement extends TopLevelElement {

    public final StatusElement mStatus;
    public final CertificateCountElement mCertificateCount;
    public final RecipientCountElement mRecipientCount;
    public final CertificateElement[] mCertificate;
    public final MiniCertificateElement[] mMiniCertificate;

    private CertificatesElement(StatusElement status, CertificateCountElement certificateCount,
                                RecipientCountElement recipientCount, CertificateElement[] certificate,
                                MiniCertificateElement[] miniCertificate) {
        super("ResolveRecipients:", "Certificates");
        mStatus = status;
        mCertificateCount = certificateCount;
        mRecipientCount = recipientCount;
        mCertificate = certificate;
        mMiniCertificate = miniCertificate;
    }

    @Override
    protected Object[] children() {
        // The order matches the constructor's parameters, and the two arrays are single entries
        // here rather than being spread out.
        return new Object[]{mStatus, mCertificateCount, mRecipientCount, mCertificate, mMiniCertificate};
    }

    public static CertificatesElement createInstance(Element e) {
        // A null element yields null instead of an object whose fields are all null.
        if (e == null) {
            return null;
        }
        return new CertificatesElement(
                StatusElement.createInstance(child(e, "Status")),
                CertificateCountElement.createInstance(child(e, "CertificateCount")),
                RecipientCountElement.createInstance(child(e, "RecipientCount")),
                each(e, "Certificate", CertificateElement::createInstance, CertificateElement[]::new),
                each(e, "MiniCertificate", MiniCertificateElement::createInstance, MiniCertificateElement[]::new));
    }
}
