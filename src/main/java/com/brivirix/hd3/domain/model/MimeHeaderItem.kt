package com.brivirix.hd3.domain.model

/**
 * The header fields of a message's MIME that are stored with the message, and the whole top
 * header as text. A message fetched alone starts its own thread, so its Message-ID is its thread
 * id as well; sensitivity is -1 when unknown.
 */
class MimeHeaderItem(
    val messageId: String?,
    val threadId: String?,
    val inReplyTo: String?,
    val sensitivity: Int,
    val mimeHeader: String?,
    val references: String?,
    val threadTopic: String?,
    val threadIndex: String?,
)
