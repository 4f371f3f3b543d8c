package com.brivirix.hd3.domain.model

/**
 * What a Global Address List search found: the entries, the total the server reported (-1 when
 * unknown), the search status in errorCode, and for a failed search the kind of failure
 * (errorType: 1 network, 2 server, 3 client; 0 for none). GalData keys: "_id", "alias",
 * "company", "displayName", "emailAddress", "firstName", "lastName", "homePhone", "mobilePhone",
 * "workPhone", "office", "title" and "photo" (the photo's uri, or its data in base64).
 */
class GalResult(@JvmField var errorType: Int, @JvmField var errorCode: Int) {
    /**
     * With no arguments there is no error: both the type and the code are 0.
     */
    constructor() : this(0, 0)

    @JvmField
    var total: Int = 0

    val galData: MutableList<GalData> = ArrayList()

    fun addGalData(data: GalData) {
        galData.add(data)
    }

    /** One entry, by key, with its name and address also at hand. */
    class GalData : HashMap<String, String>() {
        @JvmField
        var displayName: String? = null

        @JvmField
        var emailAddress: String? = null
    }
}
