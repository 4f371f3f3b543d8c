/*
 * Carries what was read about one fetched message from the code that parses a fetch reply to the
 * code that updates its row. Callers fill a Builder with chained with* calls, each of which
 * returns the same builder. build() then copies every builder field into a new item whose
 * properties are read-only. Every field starts as null, and a with* call given null sets it back
 * to unset, so a parsed value can be passed without checking it first.
 */
package com.brivirix.hd3.domain.model

/**
 * What an ItemOperations fetch tells of a message, to be written over its row: only the values
 * that were set (not null) are written. Addresses are packed lists, times are milliseconds, and
 * an IRM expiration of -1 means it never expires.
 */
class FetchEmailItem private constructor(b: Builder) {
    /**
     * Each property is read from the builder once, during construction, so an item keeps the
     * values the builder held when build() ran; changing the builder afterwards does not touch
     * items already built.
     */
    val fetchLoaded: Int? = b.fetchLoaded
    val flagsFetchError: Int? = b.flagsFetchError
    val categoryIndex: String? = b.categoryIndex
    val priority: String? = b.priority
    val ccList: String? = b.ccList
    val timestamp: Long? = b.timestamp
    val threadTopic: String? = b.threadTopic
    val conversationId: String? = b.conversationId
    val displayName: String? = b.displayName
    val fromList: String? = b.fromList
    val flags: Int? = b.flags
    val flagsDMS: Int? = b.flagsDMS
    val replyToList: String? = b.replyToList
    val subject: String? = b.subject
    val toList: String? = b.toList
    val lastReplyTime: Long? = b.lastReplyTime
    val displayTo: String? = b.displayTo
    val irmId: String? = b.irmId
    val irmName: String? = b.irmName
    val irmDescription: String? = b.irmDescription
    val irmOwner: String? = b.irmOwner
    val irmExpiration: Long? = b.irmExpiration
    val irmFlags: Long? = b.irmFlags
    /**
     * The item holds the same MessageBody object the builder held, not a copy; its text and html
     * are read-only vals, so sharing it cannot change either item.
     */
    val messageBody: MessageBody? = b.messageBody
    val snippet: String? = b.snippet

    class Builder {
        /**
         * These are internal rather than private so the FetchEmailItem constructor can read them;
         * other code in the module can also set them directly, without the with* methods.
         */
        internal var fetchLoaded: Int? = null
        internal var flagsFetchError: Int? = null
        internal var categoryIndex: String? = null
        internal var priority: String? = null
        internal var ccList: String? = null
        internal var timestamp: Long? = null
        internal var threadTopic: String? = null
        internal var conversationId: String? = null
        internal var displayName: String? = null
        internal var fromList: String? = null
        internal var flags: Int? = null
        internal var flagsDMS: Int? = null
        internal var replyToList: String? = null
        internal var subject: String? = null
        internal var toList: String? = null
        internal var lastReplyTime: Long? = null
        internal var displayTo: String? = null
        internal var irmId: String? = null
        internal var irmName: String? = null
        internal var irmDescription: String? = null
        internal var irmOwner: String? = null
        internal var irmExpiration: Long? = null
        internal var irmFlags: Long? = null
        internal var messageBody: MessageBody? = null
        internal var snippet: String? = null

        /**
         * Each with* call stores its argument, null included, and returns this builder so calls
         * chain; setting the same field twice keeps the later value.
         */
        fun withFetchLoaded(fetchLoaded: Int?) = apply { this.fetchLoaded = fetchLoaded }
        fun withFlagsFetchError(flagsFetchError: Int?) = apply { this.flagsFetchError = flagsFetchError }
        fun withCategoryIndex(categoryIndex: String?) = apply { this.categoryIndex = categoryIndex }
        fun withPriority(priority: String?) = apply { this.priority = priority }
        fun withCcList(ccList: String?) = apply { this.ccList = ccList }
        fun withTimestamp(timestamp: Long?) = apply { this.timestamp = timestamp }
        fun withThreadTopic(threadTopic: String?) = apply { this.threadTopic = threadTopic }
        fun withConversationId(conversationId: String?) = apply { this.conversationId = conversationId }
        fun withDisplayName(displayName: String?) = apply { this.displayName = displayName }
        fun withFromList(fromList: String?) = apply { this.fromList = fromList }
        fun withFlags(flags: Int?) = apply { this.flags = flags }
        fun withFlagsDMS(flagsDMS: Int?) = apply { this.flagsDMS = flagsDMS }
        fun withReplyToList(replyToList: String?) = apply { this.replyToList = replyToList }
        fun withSubject(subject: String?) = apply { this.subject = subject }
        fun withToList(toList: String?) = apply { this.toList = toList }
        fun withLastReplyTime(lastReplyTime: Long?) = apply { this.lastReplyTime = lastReplyTime }
        fun withDisplayTo(displayTo: String?) = apply { this.displayTo = displayTo }
        fun withIrmId(irmId: String?) = apply { this.irmId = irmId }
        fun withIrmName(irmName: String?) = apply { this.irmName = irmName }
        fun withIrmDescription(irmDescription: String?) = apply { this.irmDescription = irmDescription }
        fun withIrmOwner(irmOwner: String?) = apply { this.irmOwner = irmOwner }
        fun withIrmExpiration(irmExpiration: Long?) = apply { this.irmExpiration = irmExpiration }
        fun withIrmFlags(irmFlags: Long?) = apply { this.irmFlags = irmFlags }
        fun withMessageBody(messageBody: MessageBody?) = apply { this.messageBody = messageBody }
        fun withSnippet(snippet: String?) = apply { this.snippet = snippet }

        /**
         * build() may be called more than once, and each call makes a separate item from the
         * builder's current values. For example, build(), then withSubject("b"), then build()
         * gives a second item with subject "b", while the first keeps its own.
         */
        fun build() = FetchEmailItem(this)

        companion object {
            // @JvmStatic lets Java call FetchEmailItem.Builder.aFetchEmailItem() without going
            // through Companion; each call returns a new, empty builder.
            @JvmStatic
            fun aFetchEmailItem() = Builder()
        }
    }
}
