package com.brivirix.hd3.domain.model

/**
 * The response the user gave to a meeting from the calendar: the event, the occurrence (instance
 * id, or null for the whole series) and what is to be sent to the organizer. Times are in the
 * ActiveSync compact form (yyyyMMdd'T'HHmmss'Z').
 */
class MeetingResponseInfo(
    @JvmField val eventId: Long,
    @JvmField val instanceId: String?,
    @JvmField val doNotSendResponse: Boolean,
    @JvmField val comment: String?,
    @JvmField val proposedStartTime: String?,
    @JvmField val proposedEndTime: String?,
)
