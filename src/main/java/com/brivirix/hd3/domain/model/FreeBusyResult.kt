package com.brivirix.hd3.domain.model

/**
 * What a free/busy query (ResolveRecipients Availability) answered: one FreeBusyData per asked
 * address, and the status of the whole request in errorCode when it failed (0 otherwise).
 * FreeBusyData keys: "to", "status", and for a resolved recipient "displayName", "emailAddress"
 * and "mergedFreeBusy".
 */
class FreeBusyResult {
    @JvmField
    var errorCode: Int = 0

    val freeBusyData: MutableList<FreeBusyData> = ArrayList()

    fun addFreeBusyData(data: FreeBusyData) {
        freeBusyData.add(data)
    }

    /** One recipient's answer, by key. */
    class FreeBusyData : HashMap<String, String>()
}
