package com.brivirix.hd3.api.base.protocol.namespace.RightsManagement;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The id of a rights management template: the one a message is protected with, or the one to
 * protect a message being sent with.
 */
public class TemplateIDElement extends StringElement {

    private TemplateIDElement(String value) {
        super("RightsManagement:", "TemplateID", value);
    }

    /** The element for that template id; null for null, so an unprotected message leaves it out. */
    public static TemplateIDElement createInstance(String value) {
        return value == null ? null : new TemplateIDElement(value);
    }

    /**
     * For a parsed element this gives null when the element is null, otherwise its text as the id.
     * The String overload covers ids the caller supplies.
     */
    public static TemplateIDElement createInstance(Element e) {
        return e == null ? null : new TemplateIDElement(text(e));
    }
}
