package com.brivirix.hd3.api.base.protocol.namespace.Provision;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The key of the policy that the server sent, which the client acknowledges and then sends in the
 * X-MS-PolicyKey header.
 */
public class PolicyKeyElement extends StringElement {

    private PolicyKeyElement(String value) {
        super("Provision:", "PolicyKey", value);
    }

    /** The element of that key, or null for no key. */
    public static PolicyKeyElement createInstance(String value) {
        return value == null ? null : new PolicyKeyElement(value);
    }

    public static PolicyKeyElement createInstance(Element e) {
        return e == null ? null : new PolicyKeyElement(text(e));
    }
}
