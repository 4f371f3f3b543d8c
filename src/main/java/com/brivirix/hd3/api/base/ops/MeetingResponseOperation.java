package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.MeetingResponseRequest;

/**
 * Answers to meeting requests (MeetingResponse), with the response mail to the organizer.
 */
public interface MeetingResponseOperation {

    /**
     * Answers the meeting of the stored calendar event (eventId) from the calendar.
     *
     * @param response 1 accepted, 2 tentative, 3 declined
     * @return whether the response was given
     */
    boolean sendMeetingResponse(MailboxEntity mailbox, String message, String eventId, int response);

    /** Answers the meeting request message the request names; whether the response was given. */
    boolean sendMeetingResponse(MeetingResponseRequest req);
}
