/*
 * Reads one Account of a Settings reply into four child values and returns them, in the same
 * order, as its children. createInstance looks up each child by name under the given element and
 * passes it to that child type's own factory.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * An account the user can send mail from: its id, name, the user's display name in it and its
 * addresses.
 */
public class AccountElement extends TopLevelElement {

    public final AccountIdElement mAccountId;
    public final AccountNameElement mAccountName;
    public final UserDisplayNameElement mUserDisplayName;
    public final EmailAddressesElement mEmailAddresses;

    private AccountElement(AccountIdElement accountId, AccountNameElement accountName,
                           UserDisplayNameElement userDisplayName, EmailAddressesElement emailAddresses) {
        super("Settings:", "Account");
        mAccountId = accountId;
        mAccountName = accountName;
        mUserDisplayName = userDisplayName;
        mEmailAddresses = emailAddresses;
    }

    @Override
    protected Object[] children() {
        // The children are listed in the same order that createInstance reads them.
        return new Object[]{mAccountId, mAccountName, mUserDisplayName, mEmailAddresses};
    }

    public static AccountElement createInstance(Element e) {
        // A missing Account element gives null rather than an empty account, so callers must check
        // for null.
        if (e == null) {
            return null;
        }
        return new AccountElement(AccountIdElement.createInstance(child(e, "AccountId")),
                AccountNameElement.createInstance(child(e, "AccountName")),
                UserDisplayNameElement.createInstance(child(e, "UserDisplayName")),
                EmailAddressesElement.createInstance(child(e, "EmailAddresses")));
    }
}
