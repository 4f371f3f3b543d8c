package com.brivirix.hd3.domain.entity

/**
 * An iCalendar event, as a meeting response mail carries it. Times are in milliseconds since the
 * epoch (0 when unset); the original ones are the meeting's times when a new time is proposed.
 * [dtstampStr] is the DTSTAMP text.
 */
data class ICalEventEntity(
    var title: String? = null,
    var location: String? = null,
    var organizer: String? = null,
    var dtstampStr: String? = null,
    var dtstart: Long = 0,
    var dtend: Long = 0,
    var originalDtStart: Long = 0,
    var originalDtEnd: Long = 0,
    var attendees: List<ICalAttendeeEntity> = emptyList(),
)
