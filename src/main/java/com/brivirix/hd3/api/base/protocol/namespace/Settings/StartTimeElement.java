package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The start of a time-based out-of-office period, in UTC (2024-01-31T00:00:00.000Z).
 */
public class StartTimeElement extends StringElement {

    /**
     * The text is kept as given, without parsing; the caller supplies it already in the UTC form.
     */
    public StartTimeElement(String value) {
        super("Settings:", "StartTime", value);
    }

    public static StartTimeElement createInstance(Element e) {
        return e == null ? null : new StartTimeElement(text(e));
    }
}
