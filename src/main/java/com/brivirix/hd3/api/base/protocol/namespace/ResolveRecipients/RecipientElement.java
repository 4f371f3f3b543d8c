/*
 * Builds one Recipient of a ResolveRecipients reply from its XML. createInstance passes the
 * DisplayName, EmailAddress and Availability children to their factories. It then gathers every
 * Certificates child through each and CertificatesElement.createInstance, so the whole certificate
 * subtree is parsed in the same call.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * A recipient that a name resolved to: its name and address, its free/busy state and its
 * certificates (null when absent).
 */
public class RecipientElement extends TopLevelElement {

    public final DisplayNameElement mDisplayName;
    public final EmailAddressElement mEmailAddress;
    public final AvailabilityElement mAvailability;
    public final CertificatesElement[] mCertificates;

    private RecipientElement(DisplayNameElement displayName, EmailAddressElement emailAddress,
                             AvailabilityElement availability, CertificatesElement[] certificates) {
        super("ResolveRecipients:", "Recipient");
        mDisplayName = displayName;
        mEmailAddress = emailAddress;
        mAvailability = availability;
        mCertificates = certificates;
    }

    @Override
    protected Object[] children() {
        // Lists the fields in constructor order, and the certificates array is a single entry.
        return new Object[]{mDisplayName, mEmailAddress, mAvailability, mCertificates};
    }

    public static RecipientElement createInstance(Element e) {
        // Null in gives null out. The constructor is private, so this is the only way to build a
        // Recipient.
        if (e == null) {
            return null;
        }
        return new RecipientElement(
                DisplayNameElement.createInstance(child(e, "DisplayName")),
                EmailAddressElement.createInstance(child(e, "EmailAddress")),
                AvailabilityElement.createInstance(child(e, "Availability")),
                each(e, "Certificates", CertificatesElement::createInstance, CertificatesElement[]::new));
    }
}
