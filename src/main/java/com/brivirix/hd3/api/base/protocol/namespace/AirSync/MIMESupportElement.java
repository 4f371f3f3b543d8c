package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

/**
 * Which messages the server sends as MIME: 0 none, 1 S/MIME messages only, 2 all messages.
 */
public class MIMESupportElement extends EnumerationElement {

    public static final MIMESupportElement SEND_MIME_DATA_FOR_ALL_MESSAGES = new MIMESupportElement("2");

    /**
     * "0" and "1" have no public constant and are reachable only through createInstance.
     */
    private static final MIMESupportElement[] KNOWN = {
            new MIMESupportElement("0"), new MIMESupportElement("1"), SEND_MIME_DATA_FOR_ALL_MESSAGES,
    };

    private MIMESupportElement(String value) {
        super("AirSync:", "MIMESupport", value);
    }

    /** The constant of that value, or a new element for a value the schema doesn't list. */
    public static MIMESupportElement createInstance(int value) {
        // The number is matched as text. For example, 2 returns SEND_MIME_DATA_FOR_ALL_MESSAGES,
        // while 3 gets a new element.
        MIMESupportElement known = find(KNOWN, String.valueOf(value));
        return known != null ? known : new MIMESupportElement(String.valueOf(value));
    }
}
