package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The language of the device's operating system.
 */
public class OSLanguageElement extends StringElement {

    /**
     * Only built from a string; nothing is read from a reply.
     */
    public OSLanguageElement(String value) {
        super("Settings:", "OSLanguage", value);
    }
}
