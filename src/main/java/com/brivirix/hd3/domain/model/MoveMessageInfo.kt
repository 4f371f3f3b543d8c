package com.brivirix.hd3.domain.model

/**
 * A message to be moved on the server (MoveItems): its row, its server id and the folder it is
 * in, by row and by server id.
 */
data class MoveMessageInfo(
    val messageKey: Long,
    val serverId: String,
    val srcMailboxKey: Long,
    val srcFolderServerId: String,
)
