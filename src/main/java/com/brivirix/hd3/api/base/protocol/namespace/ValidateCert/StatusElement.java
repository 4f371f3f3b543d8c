package com.brivirix.hd3.api.base.protocol.namespace.ValidateCert;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The status of a ValidateCert reply, or of one of its certificates.
 */
public class StatusElement extends EnumerationElement {

    public static final StatusElement SUCCESS = new StatusElement("1");
    /** The server that tells whether the certificate was revoked could not be contacted. */
    public static final StatusElement NOT_CONTACTED = new StatusElement("14");

    private static final StatusElement[] KNOWN = {SUCCESS, NOT_CONTACTED};

    private StatusElement(String value) {
        super("ValidateCert:", "Status", value);
    }

    /**
     * Null when the element is absent.
     */
    public static StatusElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Codes other than 1 and 14 still get their own element carrying the text, so no reply
        // status is lost.
        StatusElement known = find(KNOWN, text(e));
        return known != null ? known : new StatusElement(text(e));
    }
}
