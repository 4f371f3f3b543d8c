/*
 * Leaf for out-of-office reply text: the public constructor serves request messages, and
 * createInstance reads reply ones and gives null for a missing tag.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The text of an out-of-office reply.
 */
public class ReplyMessageElement extends StringElement {

    public ReplyMessageElement(String value) {
        super("Settings:", "ReplyMessage", value);
    }

    public static ReplyMessageElement createInstance(Element e) {
        return e == null ? null : new ReplyMessageElement(text(e));
    }
}
