package com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;

import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * Asks the server to send the answer to the organizer (protocol 16.0 and up), with an optional
 * body and a proposed new time.
 */
public class SendResponseElement extends TopLevelElement {

    public final BodyElement mBody;
    public final ProposedStartTimeElement mProposedStartTime;
    public final ProposedEndTimeElement mProposedEndTime;

    /**
     * Any argument may be null to leave that part out. Nothing here checks the protocol version,
     * so callers must make sure the server is 16.0 or later.
     */
    public SendResponseElement(BodyElement body, ProposedStartTimeElement proposedStartTime,
                               ProposedEndTimeElement proposedEndTime) {
        super("MeetingResponse:", "SendResponse");
        mBody = body;
        mProposedStartTime = proposedStartTime;
        mProposedEndTime = proposedEndTime;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mBody, mProposedStartTime, mProposedEndTime};
    }
}
