package com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The start time of the one occurrence of a recurring meeting that the response is for.
 */
public class InstanceIdElement extends StringElement {

    /**
     * Private, so callers go through createInstance, which turns a null value into no element.
     */
    private InstanceIdElement(String value) {
        super("MeetingResponse:", "InstanceId", value);
    }

    /** The element for that occurrence, or null for null. */
    public static InstanceIdElement createInstance(String value) {
        return value == null ? null : new InstanceIdElement(value);
    }
}
