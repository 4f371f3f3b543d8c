/*
 * Reads an Autodiscover server type, reusing the shared constant for a known value and making a
 * new element for any other text.
 */
package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The type of an Autodiscover server: MobileSync (the ActiveSync server) or CertEnroll.
 */
public class TypeElement extends EnumerationElement {

    public static final TypeElement MOBILE_SYNC = new TypeElement("MobileSync");

    private static final TypeElement[] KNOWN = {MOBILE_SYNC};

    private TypeElement(String value) {
        super(AutoDiscoverElement.RESPONSE_SCHEMA, "Type", value);
    }

    public static TypeElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Returning MOBILE_SYNC itself lets a lookup such as getServer(MOBILE_SYNC) match by
        // equals. Unknown text, such as CertEnroll, becomes a fresh element.
        TypeElement known = find(KNOWN, text(e));
        return known != null ? known : new TypeElement(text(e));
    }
}
