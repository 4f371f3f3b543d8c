package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.ICalAttendeeEntity;
import com.brivirix.hd3.domain.entity.ICalEventEntity;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The calendar data of the mail program: the meeting responses the user gave from the calendar
 * and not yet sent (by event id), and the attachments of the events (rows of the
 * AttachmentRepository with an eventKey).
 */
public class CalendarRepository {

    private static final String TAG = "CalendarRepository";

    private final AttachmentRepository mAttachments;
    /**
     * Keyed by event id alone, not by account. A second response to the same event replaces the
     * first.
     */
    private final Map<Long, MeetingResponseInfo> mMeetingResponses = new HashMap<>();

    public CalendarRepository(AttachmentRepository attachmentRepository) {
        mAttachments = attachmentRepository;
    }

    /** An empty iCalendar event, to be filled for a meeting response mail. */
    public ICalEventEntity createEmptyICalEvent() {
        return new ICalEventEntity();
    }

    /** An empty person of an iCalendar event. */
    public ICalAttendeeEntity createEmptyICalAttendee() {
        return new ICalAttendeeEntity();
    }

    /** Keeps the response the user gave to the meeting of info.eventId until it is sent. */
    public synchronized void saveMeetingResponseInfo(MeetingResponseInfo info) {
        mMeetingResponses.put(info.eventId, info);
    }

    /** The response the user gave to the meeting of that event, or null. */
    public synchronized MeetingResponseInfo getMeetingResponseInfo(Long eventId) {
        // The parameter is a boxed Long, so a null id gives null rather than a lookup.
        return eventId == null ? null : mMeetingResponses.get(eventId);
    }

    /** Drops the response to the event of that calendar account once it was sent. */
    public synchronized void requestRemoveMeetingResponseInfo(String accountName, String accountType, long eventId) {
        // Only eventId selects the entry; accountName and accountType are only logged. Nothing is
        // logged when there was no entry.
        if (mMeetingResponses.remove(eventId) != null) {
            LogTimber.tag(TAG).v("meeting response of event %d (%s, %s) removed", eventId, accountName, accountType);
        }
    }

    /**
     * Replaces the attachments of the event by those the server gave (null entries are skipped);
     * the attachments that were kept for it on the device are deleted.
     */
    public void updateServerAndDeleteLocalAttachments(List<AttachmentEntity> attachments, long accountId,
            long eventId, String accountName, String accountType) {
        // This method holds no lock of its own. The removal and the saves are one step because
        // replaceEventAttachments is synchronized. The given entities get their ids and keys
        // changed.
        mAttachments.replaceEventAttachments(accountId, eventId, attachments);
        LogTimber.tag(TAG, accountId).v("attachments of event %d (%s, %s) updated", eventId, accountName, accountType);
    }
}
