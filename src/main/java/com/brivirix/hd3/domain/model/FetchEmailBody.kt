package com.brivirix.hd3.domain.model

/**
 * The bodies of a fetched message: plain text, HTML, and the full HTML body kept for a draft
 * on the server.
 */
class FetchEmailBody private constructor(
    val textBody: String?,
    val htmlBody: String?,
    val fullBody: String?,
) {
    class Builder {
        private var textBody: String? = null
        private var htmlBody: String? = null
        private var fullBody: String? = null

        fun withTextBody(textBody: String?) = apply { this.textBody = textBody }

        fun withHtmlBody(htmlBody: String?) = apply { this.htmlBody = htmlBody }

        fun withFullBody(fullBody: String?) = apply { this.fullBody = fullBody }

        /** True while no body holds a value. */
        fun isNotSet(): Boolean = textBody == null && htmlBody == null && fullBody == null

        /**
         * build does not require a body; a builder for which isNotSet() is true gives three nulls.
         */
        fun build() = FetchEmailBody(textBody, htmlBody, fullBody)
    }
}
