package com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The end time the attendee proposes instead.
 */
public class ProposedEndTimeElement extends StringElement {

    /**
     * Built for requests only; no factory reads it from a reply.
     */
    public ProposedEndTimeElement(String value) {
        super("MeetingResponse:", "ProposedEndTime", value);
    }
}
