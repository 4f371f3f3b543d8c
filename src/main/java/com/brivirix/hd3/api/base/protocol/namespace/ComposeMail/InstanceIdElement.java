package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The start time of the occurrence of a recurring meeting that is replied to or forwarded.
 */
public class InstanceIdElement extends StringElement {

    private InstanceIdElement(String value) {
        super("ComposeMail:", "InstanceId", value);
    }

    /**
     * Null for null. Set only for one occurrence of a recurring meeting, alongside a folder and
     * item id.
     */
    public static InstanceIdElement createInstance(String value) {
        return value == null ? null : new InstanceIdElement(value);
    }
}
