package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The id of an account that the user can send mail from.
 */
public class AccountIdElement extends StringElement {

    private AccountIdElement(String value) {
        super("Settings:", "AccountId", value);
    }

    public static AccountIdElement createInstance(Element e) {
        // Null when the Account has no AccountId child; otherwise the text as it is.
        return e == null ? null : new AccountIdElement(text(e));
    }
}
