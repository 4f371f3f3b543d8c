package com.brivirix.hd3.domain.model

/**
 * What Settings RightsManagementInformation answered: its status (error; 65632, an unspecified
 * error, until a status is read) and the rights management templates, one RMData each with the
 * keys "tid", "name" and "description".
 */
class RightsManagementResult {
    @JvmField
    var error: Int = 65632

    /**
     * Templates keep the order they were added in; the list is empty when the server sent none.
     */
    val rmData: MutableList<RMData> = ArrayList()

    fun addRMData(data: RMData) {
        rmData.add(data)
    }

    /** One template, by key. */
    class RMData : HashMap<String, String>()
}
