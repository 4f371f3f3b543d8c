package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The id of the account (of a mailbox with several) that a message is sent from.
 */
public class AccountIdElement extends StringElement {

    private AccountIdElement(String value) {
        super("ComposeMail:", "AccountId", value);
    }

    /**
     * Null for null, so a caller with no chosen account can pass its value straight through.
     */
    public static AccountIdElement createInstance(String value) {
        return value == null ? null : new AccountIdElement(value);
    }
}
