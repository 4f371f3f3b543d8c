package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The status of a ResolveRecipients reply, of one of its Responses, of a recipient's
 * Certificates or of its Availability.
 */
public class StatusElement extends EnumerationElement {

    public static final StatusElement SUCCESS = new StatusElement("1");
    public static final StatusElement SERVER_ERROR = new StatusElement("6");

    private static final StatusElement[] KNOWN = {SUCCESS, SERVER_ERROR};

    private StatusElement(String value) {
        super("ResolveRecipients:", "Status", value);
    }

    public static StatusElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // "1" and "6" map to the shared SUCCESS and SERVER_ERROR; any other code gets a fresh
        // element with the server's text.
        StatusElement known = find(KNOWN, text(e));
        return known != null ? known : new StatusElement(text(e));
    }
}
