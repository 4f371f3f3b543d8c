package com.brivirix.hd3.domain.entity

import com.brivirix.hd3.utils.PackedString

/**
 * What the user set for a meeting response mail: its recipients (address lists; null or empty
 * keeps the default, the organizer), title, location, comment and, when [isProposeTime], the
 * proposed start and end ([startTime], [endTime], RFC 3339). Null fields keep the meeting's own
 * values.
 */
data class MeetingMessageEntity(
    var toAddresses: String? = null,
    var ccAddresses: String? = null,
    var bccAddresses: String? = null,
    var title: String? = null,
    var eventLocation: String? = null,
    var comment: String? = null,
    var startTime: String? = null,
    var endTime: String? = null,
    var isProposeTime: Boolean = false,
) {
    /** Drops the chosen recipients, so the response goes to its initial ones (the organizer). */
    fun setToInit() {
        // Only the recipients are reset; the title, location, comment and proposed times stay.
        toAddresses = null
        ccAddresses = null
        bccAddresses = null
    }

    /** These values as a PackedString (the meeting info of the response mail). */
    fun pack(): String {
        val packed = PackedString()
        packed.put("TO", toAddresses)
        packed.put("CC", ccAddresses)
        packed.put("BCC", bccAddresses)
        packed.put("TITLE", title)
        packed.put("LOC", eventLocation)
        packed.put("COMMENT", comment)
        // Always written, as "true" or "false".
        packed.put("PROPOSE", isProposeTime.toString())
        // Times are written only when a new time is proposed; a startTime or endTime set without
        // isProposeTime is dropped.
        if (isProposeTime) {
            packed.put("DTSTART", startTime)
            packed.put("DTEND", endTime)
        }
        return packed.toString()
    }
}
