/*
 * Builds the status entry for one certificate from a parsed ValidateCert reply element.
 * createInstance turns the element's Status children into StatusElement values through
 * StatusElement.createInstance, and children() returns that array as the entry's content.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ValidateCert;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The Certificate of a ValidateCert reply: the status of one certificate that was validated.
 */
public class CertificateStatusElement extends TopLevelElement {

    public final StatusElement[] mStatus;

    private CertificateStatusElement(StatusElement[] status) {
        super("ValidateCert:", "Certificate");
        mStatus = status;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus};
    }

    public static CertificateStatusElement createInstance(Element e) {
        // A missing element gives null rather than an entry with no statuses.
        if (e == null) {
            return null;
        }
        StatusElement[] status = each(e, "Status", StatusElement::createInstance, StatusElement[]::new);
        // A null result from each becomes an empty array, so every instance built here, through
        // the only path to the private constructor, has a non-null mStatus.
        return new CertificateStatusElement(status != null ? status : new StatusElement[0]);
    }
}
