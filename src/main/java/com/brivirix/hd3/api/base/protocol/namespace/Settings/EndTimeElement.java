/*
 * Carries the EndTime text of the out-of-office period, written in a Set and read from a reply
 * with no date parsing.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The end of a time-based out-of-office period, in UTC.
 */
public class EndTimeElement extends StringElement {

    public EndTimeElement(String value) {
        super("Settings:", "EndTime", value);
    }

    public static EndTimeElement createInstance(Element e) {
        return e == null ? null : new EndTimeElement(text(e));
    }
}
