/*
 * Holds the AccountName text of a Settings Account. Its factory returns null when the element is
 * absent, and otherwise keeps the element's text as the value.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The name of an account.
 */
public class AccountNameElement extends StringElement {

    private AccountNameElement(String value) {
        super("Settings:", "AccountName", value);
    }

    public static AccountNameElement createInstance(Element e) {
        return e == null ? null : new AccountNameElement(text(e));
    }
}
