/*
 * Leaf for the user's display name in an account; its private constructor leaves createInstance,
 * which gives null for a missing tag, as the only way to build it.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The user's display name in an account.
 */
public class UserDisplayNameElement extends StringElement {

    private UserDisplayNameElement(String value) {
        super("Settings:", "UserDisplayName", value);
    }

    public static UserDisplayNameElement createInstance(Element e) {
        return e == null ? null : new UserDisplayNameElement(text(e));
    }
}
