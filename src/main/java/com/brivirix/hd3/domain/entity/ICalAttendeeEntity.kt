package com.brivirix.hd3.domain.entity

/** A person of an iCalendar event; [relationShip] is 1 for an attendee, 2 for the organizer. */
data class ICalAttendeeEntity(
    var relationShip: Int = 0,
    var emailAddress: String? = null,
)
