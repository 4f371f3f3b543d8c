package com.brivirix.hd3.domain.model.fulllupdater

/**
 * How a full message updater stores a message read from its MIME.
 *
 * @param multiple whether the attachments are taken out of the MIME and stored too
 * @param useInAppEncryption whether stored attachments are encrypted by the app
 * @param replaceMeeting whether a meeting request in the MIME replaces the stored meeting data
 */
class UpdaterConfigure(val multiple: Boolean, val useInAppEncryption: Boolean, val replaceMeeting: Boolean)
