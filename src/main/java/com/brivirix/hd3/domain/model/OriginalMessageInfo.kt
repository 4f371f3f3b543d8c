package com.brivirix.hd3.domain.model

/**
 * The message that a reply or forward answers, as SmartReply and SmartForward name it: its
 * folder (collection id), its server id (item id), the occurrence of a recurring meeting
 * (instance id, or null) and its row.
 */
class OriginalMessageInfo(
    val instanceId: String?,
    val collectionId: String?,
    val itemId: String?,
    val sourceMessageKey: Long,
)
