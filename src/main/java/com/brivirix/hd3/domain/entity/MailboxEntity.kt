package com.brivirix.hd3.domain.entity

/**
 * A folder of an account. [type] is the local mailbox type (TYPE_*): below 64 a mail folder (0
 * inbox, 1 user folder, 3 drafts, 4 outbox, 5 sent, 6 trash, 7 junk, ...), from 64 up a PIM
 * folder. [serverId] is the server's collection id, [parentKey] the parent's row id (-1 at the
 * top), [syncKey] the collection's sync key and [syncResult] the outcome of its last sync. An
 * unsaved row has id -1.
 */
data class MailboxEntity(
    var id: Long = -1,
    var accountKey: Long = -1,
    var serverId: String? = null,
    var parentServerId: String? = null,
    var parentKey: Long = -1,
    var displayName: String? = null,
    var type: Int = TYPE_MAIL,
    var flags: Int = 0,
    var flagVisible: Boolean = true,
    var syncInterval: Int = 0,
    var syncKey: String? = null,
    var syncResult: String? = null,
) {
    /** The local collection that holds search results (it has no folder on the server). */
    fun isSearchFolder(): Boolean = SEARCH_MAILBOX_SERVER_ID == serverId

    /**
     * Types not listed below, such as 64 itself or negative ones, have no folder class:
     * getFolderClass returns null and getUserCreateFolderType returns 1.
     */
    companion object {
        const val TYPE_MAIL = 1
        const val TYPE_OUTBOX = 4
        /**
         * The boundary: getFolderClass treats every type from 0 to 63 as mail, so a new mail type
         * must stay below 64.
         */
        const val TYPE_NOT_EMAIL = 64
        const val TYPE_CALENDAR = 65
        const val TYPE_CONTACTS = 66
        const val TYPE_TASKS = 67
        const val TYPE_SHARED_CALENDAR = 70
        const val TYPE_SHARED_CONTACTS = 71
        const val TYPE_NOTES = 72
        const val TYPE_SHARED_TASKS = 73
        const val TYPE_SHARED_NOTES = 80

        /** The server id of the search mailbox, which the server can't address. */
        const val SEARCH_MAILBOX_SERVER_ID = "__search_mailbox__"

        /** The ActiveSync class (AirSync Class) of a mailbox type, or null for none. */
        @JvmStatic
        fun getFolderClass(type: Int): String? = when (type) {
            in 0 until TYPE_NOT_EMAIL -> "Email"
            // A shared folder has the class of its own kind, so both get one FolderCreate type.
            TYPE_CALENDAR, TYPE_SHARED_CALENDAR -> "Calendar"
            TYPE_CONTACTS, TYPE_SHARED_CONTACTS -> "Contacts"
            TYPE_TASKS, TYPE_SHARED_TASKS -> "Tasks"
            TYPE_NOTES, TYPE_SHARED_NOTES -> "Notes"
            else -> null
        }

        /**
         * The FolderCreate type (MS-ASCMD) of a user-created folder of this mailbox type: 12 mail,
         * 13 calendar, 14 contacts, 15 tasks, 17 notes, else 1 (generic).
         */
        @JvmStatic
        fun getUserCreateFolderType(type: Int): Int = when (getFolderClass(type)) {
            "Email" -> 12
            "Calendar" -> 13
            "Contacts" -> 14
            "Tasks" -> 15
            "Notes" -> 17
            else -> 1
        }

        /** An outbox that is a folder on the server (a local outbox has no collection id). */
        @JvmStatic
        fun isRemoteOutbox(type: Int, collectionId: String?): Boolean =
            type == TYPE_OUTBOX && !collectionId.isNullOrEmpty()

        /** Combined views (all inboxes, unread, ...) have negative ids below -1 (no mailbox). */
        @JvmStatic
        fun isVirtualMailbox(mailboxId: Long): Boolean = mailboxId < -1
    }
}
