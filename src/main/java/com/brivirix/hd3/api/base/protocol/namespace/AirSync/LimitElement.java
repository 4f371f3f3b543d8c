package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * In a Sync reply that refused the request's wait time, window size or number of folders: the
 * limit the server accepts.
 */
public class LimitElement extends IntegerElement {

    private LimitElement(String value) {
        super("AirSync:", "Limit", value);
    }

    public static LimitElement createInstance(Element e) {
        // Only a missing tag gives null; the text is not checked.
        return e == null ? null : new LimitElement(text(e));
    }
}
