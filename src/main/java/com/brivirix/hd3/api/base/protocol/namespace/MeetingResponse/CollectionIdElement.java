package com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The server id of the folder that holds the meeting request.
 */
public class CollectionIdElement extends StringElement {

    /**
     * Built for requests only; no factory reads it back from a reply.
     */
    public CollectionIdElement(String value) {
        super("MeetingResponse:", "CollectionId", value);
    }
}
