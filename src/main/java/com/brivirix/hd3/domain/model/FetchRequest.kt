package com.brivirix.hd3.domain.model

/**
 * A message whose content is to be fetched after a sync, and how: by EWS, or as MIME by
 * ItemOperations.
 */
data class FetchRequest(
    val messageKey: Long,
    val serverId: String,
    val mailboxKey: Long,
    val method: Method,
) {
    /**
     * Requests with equal fields are equal, so a set keeps one.
     */
    enum class Method { EWS, MIME }
}
