package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;

import org.kxml2.kdom.Element;

/**
 * Marks an out-of-office message as the one for all other outside senders.
 */
public class AppliesToExternalUnknownElement extends EmptyElement {

    public AppliesToExternalUnknownElement() {
        super("Settings:", "AppliesToExternalUnknown");
    }

    public static AppliesToExternalUnknownElement createInstance(Element e) {
        // The marker has no value; presence of the child alone gives an instance.
        return e == null ? null : new AppliesToExternalUnknownElement();
    }
}
