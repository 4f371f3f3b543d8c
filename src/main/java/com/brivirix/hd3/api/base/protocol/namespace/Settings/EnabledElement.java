/*
 * Maps the out-of-office Enabled flag to the shared TRUE and FALSE instances and falls back to a
 * new element for any other text in a reply.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * Whether an out-of-office message is sent: 1 or 0.
 */
public class EnabledElement extends EnumerationElement {

    public static final EnabledElement TRUE = new EnabledElement("1");
    public static final EnabledElement FALSE = new EnabledElement("0");

    private static final EnabledElement[] KNOWN = {TRUE, FALSE};

    private EnabledElement(String value) {
        super("Settings:", "Enabled", value);
    }

    public static EnabledElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // When find returns null, the text is kept as is in a new element, so a value that matches
        // neither constant still reaches the caller.
        EnabledElement known = find(KNOWN, text(e));
        return known != null ? known : new EnabledElement(text(e));
    }
}
