package com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The start time the attendee proposes instead.
 */
public class ProposedStartTimeElement extends StringElement {

    /**
     * Built for requests only; no factory reads it from a reply.
     */
    public ProposedStartTimeElement(String value) {
        super("MeetingResponse:", "ProposedStartTime", value);
    }
}
