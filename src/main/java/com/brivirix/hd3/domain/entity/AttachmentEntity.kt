package com.brivirix.hd3.domain.entity

/**
 * An attachment of a message ([messageKey]) or of a calendar event ([eventKey]; messageKey is 0
 * then). [location] is the server's file reference, [contentId] the id an inline image is
 * referred to by, [richAttachment] the id of another inline part. [size] is in bytes; in
 * [flags], 0x2000 marks a file the app keeps encrypted. An unsaved row has id -1.
 */
data class AttachmentEntity(
    var id: Long = -1,
    var accountKey: Long = -1,
    var messageKey: Long = -1,
    var eventKey: Long = -1,
    var fileName: String? = null,
    var mimeType: String? = null,
    var size: Long = 0,
    var location: String? = null,
    var encoding: String? = null,
    var contentId: String? = null,
    var richAttachment: String? = null,
    var flags: Int = 0,
)
