package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;

import org.kxml2.kdom.Element;

/**
 * Marks an out-of-office message as the one for senders inside the organization.
 */
public class AppliesToInternalElement extends EmptyElement {

    public AppliesToInternalElement() {
        super("Settings:", "AppliesToInternal");
    }

    public static AppliesToInternalElement createInstance(Element e) {
        // Presence alone marks the audience; the content is never read.
        return e == null ? null : new AppliesToInternalElement();
    }
}
