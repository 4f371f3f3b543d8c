/*
 * Reads the User of an Autodiscover reply into its display name and e-mail address, both created
 * in the mobile sync response namespace; ResponseElement.getUser returns it.
 */
package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The user an Autodiscover reply is for: the display name and the e-mail address.
 */
public class UserElement extends TopLevelElement {

    /**
     * Null when the reply has no DisplayName child.
     */
    public final DisplayNameElement mDisplayName;
    /**
     * Read from the EMailAddress child, spelled with a capital M; null when that child is absent.
     */
    public final EmailAddressElement mEmailAddress;

    private UserElement(DisplayNameElement displayName, EmailAddressElement emailAddress) {
        super(AutoDiscoverElement.RESPONSE_SCHEMA, "User");
        mDisplayName = displayName;
        mEmailAddress = emailAddress;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mDisplayName, mEmailAddress};
    }

    public static UserElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        return new UserElement(DisplayNameElement.createInstance(child(e, "DisplayName")),
                EmailAddressElement.createInstance(child(e, "EMailAddress")));
    }
}
