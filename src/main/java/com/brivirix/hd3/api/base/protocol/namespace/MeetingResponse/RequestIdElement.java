package com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The server id of the meeting request; a reply echoes it.
 */
public class RequestIdElement extends StringElement {

    /**
     * Public for building requests; createInstance reads the echoed id from a Result and gives
     * null when it is absent.
     */
    public RequestIdElement(String value) {
        super("MeetingResponse:", "RequestId", value);
    }

    public static RequestIdElement createInstance(Element e) {
        return e == null ? null : new RequestIdElement(text(e));
    }
}
