package com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The server id of the calendar item that an accepted or tentatively accepted meeting became.
 */
public class CalendarIdElement extends StringElement {

    /**
     * Private, so instances come only from createInstance when a reply is parsed.
     */
    private CalendarIdElement(String value) {
        super("MeetingResponse:", "CalendarId", value);
    }

    /**
     * A missing element gives null, so callers must check mCalendarId before using it.
     */
    public static CalendarIdElement createInstance(Element e) {
        return e == null ? null : new CalendarIdElement(text(e));
    }
}
