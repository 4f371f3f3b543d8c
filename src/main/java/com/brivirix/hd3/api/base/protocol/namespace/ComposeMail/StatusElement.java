package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The error status of a SendMail, SmartReply or SmartForward; a reply that succeeds has none.
 */
public class StatusElement extends EnumerationElement {

    private StatusElement(String value) {
        super("ComposeMail:", "Status", value);
    }

    /**
     * Null for null. The text is kept for any code, since this type defines no known constants.
     */
    public static StatusElement createInstance(Element e) {
        return e == null ? null : new StatusElement(text(e));
    }
}
