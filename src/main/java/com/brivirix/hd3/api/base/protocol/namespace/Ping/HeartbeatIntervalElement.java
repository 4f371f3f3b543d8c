package com.brivirix.hd3.api.base.protocol.namespace.Ping;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * How many seconds the server may hold the Ping; in a reply, the interval it allows.
 */
public class HeartbeatIntervalElement extends IntegerElement {

    /**
     * Request form, in seconds.
     */
    public HeartbeatIntervalElement(int value) {
        super("Ping:", "HeartbeatInterval", value);
    }

    /**
     * Reply form: the server's text is passed on as it is.
     */
    private HeartbeatIntervalElement(String value) {
        super("Ping:", "HeartbeatInterval", value);
    }

    public static HeartbeatIntervalElement createInstance(Element e) {
        return e == null ? null : new HeartbeatIntervalElement(text(e));
    }
}
