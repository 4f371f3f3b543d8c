package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The accounts the user can send mail from (protocol 14.1 and later), the user's own first; null
 * when none.
 */
public class AccountsElement extends TopLevelElement {

    public final AccountElement[] mAccount;

    private AccountsElement(AccountElement[] account) {
        super("Settings:", "Accounts");
        mAccount = account;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mAccount};
    }

    public static AccountsElement createInstance(Element e) {
        // An Accounts element with no Account children still gives an instance, whose array is
        // null.
        return e == null ? null
                : new AccountsElement(each(e, "Account", AccountElement::createInstance, AccountElement[]::new));
    }
}
