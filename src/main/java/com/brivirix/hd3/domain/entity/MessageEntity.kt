package com.brivirix.hd3.domain.entity

/**
 * A mail message of a mailbox. [serverId] is the item's server id (or long id for search
 * results), [sourceMailboxKey] the folder a search result came from and [tmpCollectionId] its
 * collection id there. [meetingInfo] is the packed meeting data of a meeting request (see
 * com.brivirix.hd3.utils.PackedString), [newMeetingInfo] that of an outgoing meeting response.
 * [flags2] holds FLAG2_* bits. [subject], [from] (packed), [displayName] (of the first sender) and
 * [timestamp] (date received) are those a search result came with. An unsaved row has id -1.
 */
data class MessageEntity(
    var id: Long = -1,
    var accountKey: Long = -1,
    var mailboxKey: Long = -1,
    var sourceMailboxKey: Long = -1,
    var serverId: String? = null,
    var tmpCollectionId: String? = null,
    var conversationId: String? = null,
    var searchKeyword: String? = null,
    var to: String? = null,
    var cc: String? = null,
    var bcc: String? = null,
    var text: String? = null,
    var html: String? = null,
    var meetingInfo: String? = null,
    var newMeetingInfo: String? = null,
    var flagsTracking: Int = 0,
    var sensitivity: Int = 0,
    var flags2: Int = 0,
    var subject: String? = null,
    var from: String? = null,
    var displayName: String? = null,
    var timestamp: Long? = null,
    var attachments: List<AttachmentEntity>? = null,
) {
    companion object {
        /** Set on a draft that is kept in the server's Drafts folder. */
        const val FLAG2_REMOTE_DRAFT = 0x01

        /**
         * Only bit 0x01 is tested: 0x03 and 0x01 both count as remote drafts, 0x02 does not.
         */
        @JvmStatic
        fun isRemoteDraft(flags2: Int): Boolean = (flags2 and FLAG2_REMOTE_DRAFT) != 0
    }
}
