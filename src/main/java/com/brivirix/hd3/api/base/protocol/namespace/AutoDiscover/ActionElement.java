package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * What an Autodiscover reply tells the client to do: use the servers of its settings, or run
 * Autodiscover again for the redirect address.
 */
public class ActionElement extends TopLevelElement {

    /**
     * Package access, so that ResponseElement can read both fields directly.
     */
    final SettingsElement mSettings;
    final RedirectElement mRedirect;

    private ActionElement(SettingsElement settings, RedirectElement redirect) {
        super(AutoDiscoverElement.RESPONSE_SCHEMA, "Action");
        mSettings = settings;
        mRedirect = redirect;
    }

    @Override
    protected Object[] children() {
        // A redirect is written before settings.
        return new Object[]{mRedirect, mSettings};
    }

    public static ActionElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Either part may be null when the reply lacks it.
        return new ActionElement(SettingsElement.createInstance(child(e, "Settings")),
                RedirectElement.createInstance(child(e, "Redirect")));
    }
}
