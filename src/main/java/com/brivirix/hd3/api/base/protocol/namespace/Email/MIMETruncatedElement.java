package com.brivirix.hd3.api.base.protocol.namespace.Email;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * Whether the MIME data of a message was truncated: 1 yes, 0 no.
 */
public class MIMETruncatedElement extends IntegerElement {

    private MIMETruncatedElement(String value) {
        super("Email:", "MIMETruncated", value);
    }

    /** The element for that value ("1" or "0"); null for null. */
    public static MIMETruncatedElement createInstance(String value) {
        return value == null ? null : new MIMETruncatedElement(value);
    }

    /**
     * Null for a null element. The text is kept unchecked, so values other than 1 or 0 pass
     * through.
     */
    public static MIMETruncatedElement createInstance(Element e) {
        return e == null ? null : new MIMETruncatedElement(text(e));
    }
}
