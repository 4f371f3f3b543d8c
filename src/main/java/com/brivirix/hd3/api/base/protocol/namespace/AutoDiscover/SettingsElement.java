/*
 * Reads the Server children of an Autodiscover action's Settings; ResponseElement.getServer scans
 * them in order and returns the first match.
 */
package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The settings of an Autodiscover action: the servers, null when none.
 */
public class SettingsElement extends TopLevelElement {

    /**
     * Package-private so that ResponseElement can read it; getServer checks it for null before
     * looping.
     */
    final ServerElement[] mServer;

    private SettingsElement(ServerElement[] server) {
        super(AutoDiscoverElement.RESPONSE_SCHEMA, "Settings");
        mServer = server;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mServer};
    }

    public static SettingsElement createInstance(Element e) {
        return e == null ? null
                : new SettingsElement(each(e, "Server", ServerElement::createInstance, ServerElement[]::new));
    }
}
