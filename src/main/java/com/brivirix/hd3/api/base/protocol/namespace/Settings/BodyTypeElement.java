/*
 * Turns a Settings BodyType element into one of the shared constants when its text matches one,
 * and into a new instance otherwise.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The format of an out-of-office message: Text or HTML.
 */
public class BodyTypeElement extends EnumerationElement {

    public static final BodyTypeElement TEXT = new BodyTypeElement("Text");
    public static final BodyTypeElement HTML = new BodyTypeElement("HTML");

    /**
     * Only these two constants are looked up, so a new format must be added here as well.
     */
    private static final BodyTypeElement[] KNOWN = {TEXT, HTML};

    private BodyTypeElement(String value) {
        super("Settings:", "BodyType", value);
    }

    public static BodyTypeElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        BodyTypeElement known = find(KNOWN, text(e));
        // For example, the text "RTF" matches nothing in KNOWN and is kept as its own value
        // instead of being rejected.
        return known != null ? known : new BodyTypeElement(text(e));
    }
}
