package com.brivirix.hd3.domain.model

/**
 * A contact, calendar or task item to be moved on the server (MoveItems): its row, its server id
 * and the folder it is in, by row and by server id.
 */
data class PIMInfo(
    val itemKey: Long,
    val serverId: String,
    val srcMailboxKey: Long,
    val srcFolderServerId: String,
)
