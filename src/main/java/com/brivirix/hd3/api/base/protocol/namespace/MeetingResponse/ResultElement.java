/*
 * Parses one Result of a MeetingResponse reply into the request id, the status and the calendar
 * id. Each is looked up as a named child, and each of the three parsers returns null for an absent
 * child. The request id lets a caller pair this result with the Request it answers.
 */
package com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The server's answer to one Request: the request id, a status and, for an accepted meeting, the
 * calendar item's id.
 */
public class ResultElement extends TopLevelElement {

    public final RequestIdElement mRequestId;
    public final StatusElement mStatus;
    public final CalendarIdElement mCalendarId;

    private ResultElement(RequestIdElement requestId, StatusElement status, CalendarIdElement calendarId) {
        super("MeetingResponse:", "Result");
        mRequestId = requestId;
        mStatus = status;
        mCalendarId = calendarId;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mRequestId, mStatus, mCalendarId};
    }

    /**
     * A null element gives a null result, which each can pass through.
     */
    public static ResultElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        return new ResultElement(RequestIdElement.createInstance(child(e, "RequestId")),
                StatusElement.createInstance(child(e, "Status")),
                CalendarIdElement.createInstance(child(e, "CalendarId")));
    }
}
