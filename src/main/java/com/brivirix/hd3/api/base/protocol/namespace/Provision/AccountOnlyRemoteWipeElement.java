package com.brivirix.hd3.api.base.protocol.namespace.Provision;

import org.kxml2.kdom.Element;

/**
 * A remote wipe of this account's data only (protocol 16.1); it is acknowledged with the same
 * status values as a RemoteWipe.
 */
public class AccountOnlyRemoteWipeElement extends RemoteWipeElement {

    public AccountOnlyRemoteWipeElement(StatusElement status) {
        super("AccountOnlyRemoteWipe", status);
    }

    public static AccountOnlyRemoteWipeElement createInstance(Element e) {
        // A parsed element carries no status; a status is set only when an acknowledgement is
        // built.
        return e == null ? null : new AccountOnlyRemoteWipeElement(null);
    }
}
