package com.brivirix.hd3.domain.model

/**
 * The bodies read from a message's MIME: its plain text and its HTML, null when it has none.
 */
class MessageBody(val text: String?, val html: String?)
