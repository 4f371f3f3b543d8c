package com.brivirix.hd3.api.base.protocol.namespace.Notify;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The Responses of a Notify reply; its content is not read.
 */
public class ResponsesElement extends TopLevelElement {

    private ResponsesElement() {
        super("AirNotify:", "Responses");
    }

    public static ResponsesElement createInstance(Element e) {
        // Only presence is kept; null means the reply had no Responses.
        return e == null ? null : new ResponsesElement();
    }
}
