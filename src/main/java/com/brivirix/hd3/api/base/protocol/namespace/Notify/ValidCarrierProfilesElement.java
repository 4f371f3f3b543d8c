package com.brivirix.hd3.api.base.protocol.namespace.Notify;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The carrier profiles a Notify reply says the server accepts; its content is not read.
 */
public class ValidCarrierProfilesElement extends TopLevelElement {

    private ValidCarrierProfilesElement() {
        super("AirNotify:", "ValidCarrierProfiles");
    }

    public static ValidCarrierProfilesElement createInstance(Element e) {
        // Only presence is kept and the children are dropped, so a caller cannot learn which
        // profiles were accepted.
        return e == null ? null : new ValidCarrierProfilesElement();
    }
}
