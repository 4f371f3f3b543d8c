package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;

import org.kxml2.kdom.Element;

/**
 * Marks an out-of-office message as the one for outside senders in the user's contacts.
 */
public class AppliesToExternalKnownElement extends EmptyElement {

    public AppliesToExternalKnownElement() {
        super("Settings:", "AppliesToExternalKnown");
    }

    public static AppliesToExternalKnownElement createInstance(Element e) {
        // Only presence matters, so any matching child gives a new marker whatever its content.
        return e == null ? null : new AppliesToExternalKnownElement();
    }
}
