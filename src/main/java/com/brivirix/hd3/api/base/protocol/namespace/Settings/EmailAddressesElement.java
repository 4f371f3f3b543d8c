/*
 * Read-only view of the EmailAddresses element of a Settings reply: the private constructor leaves
 * createInstance as the only way to build one, and children() puts the addresses before the
 * primary address when written.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The SMTP addresses of the user or of an account (null when none), and from protocol 14.1 the
 * primary one.
 */
public class EmailAddressesElement extends TopLevelElement {

    public final SMTPAddressElement[] mSMTPAddress;
    public final PrimarySmtpAddressElement mPrimarySmtpAddress;

    private EmailAddressesElement(SMTPAddressElement[] smtpAddress, PrimarySmtpAddressElement primarySmtpAddress) {
        super("Settings:", "EmailAddresses");
        mSMTPAddress = smtpAddress;
        mPrimarySmtpAddress = primarySmtpAddress;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mSMTPAddress, mPrimarySmtpAddress};
    }

    public static EmailAddressesElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // each gives null, not an empty array, when there is no SMTPAddress child; a reply with
        // two addresses and no PrimarySmtpAddress yields an array of two and a null primary.
        return new EmailAddressesElement(
                each(e, "SMTPAddress", SMTPAddressElement::createInstance, SMTPAddressElement[]::new),
                PrimarySmtpAddressElement.createInstance(child(e, "PrimarySmtpAddress")));
    }
}
