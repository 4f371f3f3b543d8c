/*
 * Makes fresh copies of entity rows so a row held by a repository and a row held by its caller are
 * separate objects. PolicyRepository copies a policy both when it stores one and when it hands one
 * out. The file's JVM name lets Java callers reach these functions as Rows.copyOf. Most rows use
 * the data class copy, which is shallow. MessageEntity also copies each of its attachments, and
 * PolicyEntity is rebuilt one property at a time.
 */
@file:JvmName("Rows")

package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.AttachmentEntity
import com.brivirix.hd3.domain.entity.EasRecipientEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.entity.PolicyEntity

/*
 * Copies of rows, so that the repositories hand out and keep rows that their callers can't change
 * behind their back (a row a caller got changes in the store only when it is saved).
 */

internal fun copyOf(row: AccountEntity): AccountEntity = row.copy()

internal fun copyOf(row: HostAuthEntity): HostAuthEntity = row.copy()

internal fun copyOf(row: MailboxEntity): MailboxEntity = row.copy()

internal fun copyOf(row: AttachmentEntity): AttachmentEntity = row.copy()

internal fun copyOf(row: EasRecipientEntity): EasRecipientEntity = row.copy()

/**
 * The attachment list is rebuilt with each attachment copied, so changing an attachment of the
 * copy leaves the stored message's attachment as it was. A null list stays null.
 */
internal fun copyOf(row: MessageEntity): MessageEntity =
    row.copy(attachments = row.attachments?.map { it.copy() })

/**
 * Each property is set by hand on a new PolicyEntity. A property added to PolicyEntity must be
 * added here as well, or every copy will carry the value a new PolicyEntity starts with instead of
 * the row's.
 */
internal fun copyOf(row: PolicyEntity): PolicyEntity = PolicyEntity().also {
    it.passwordMode = row.passwordMode
    it.passwordMinLength = row.passwordMinLength
    it.passwordMaxFails = row.passwordMaxFails
    it.passwordExpirationDays = row.passwordExpirationDays
    it.passwordHistory = row.passwordHistory
    it.passwordComplexChars = row.passwordComplexChars
    it.alphanumericDevicePasswordRequired = row.alphanumericDevicePasswordRequired
    it.passwordRecoveryEnabled = row.passwordRecoveryEnabled
    it.maxScreenLockTime = row.maxScreenLockTime
    it.requireRemoteWipe = row.requireRemoteWipe
    it.requireAccountOnlyRemoteWipe = row.requireAccountOnlyRemoteWipe
    it.requireEncryption = row.requireEncryption
    it.requireEncryptionExternal = row.requireEncryptionExternal
    it.requireManualSyncWhenRoaming = row.requireManualSyncWhenRoaming
    it.dontAllowCamera = row.dontAllowCamera
    it.dontAllowAttachments = row.dontAllowAttachments
    it.dontAllowHtml = row.dontAllowHtml
    it.maxAttachmentSize = row.maxAttachmentSize
    it.maxTextTruncationSize = row.maxTextTruncationSize
    it.maxHtmlTruncationSize = row.maxHtmlTruncationSize
    it.maxEmailLookback = row.maxEmailLookback
    it.maxCalendarLookback = row.maxCalendarLookback
    it.allowBluetooth = row.allowBluetooth
    it.dontAllowSimpleDevicePassword = row.dontAllowSimpleDevicePassword
    it.dontAllowStorageCard = row.dontAllowStorageCard
    it.dontAllowUnsignedApplications = row.dontAllowUnsignedApplications
    it.dontAllowWiFi = row.dontAllowWiFi
    it.dontAllowTextMessaging = row.dontAllowTextMessaging
    it.dontAllowIrDA = row.dontAllowIrDA
    it.dontAllowDesktopSync = row.dontAllowDesktopSync
    it.dontAllowBrowser = row.dontAllowBrowser
    it.dontAllowConsumerEmail = row.dontAllowConsumerEmail
    it.dontAllowRemoteDesktop = row.dontAllowRemoteDesktop
    it.dontAllowPop3Imap = row.dontAllowPop3Imap
    it.dontAllowInternetSharing = row.dontAllowInternetSharing
    it.dontAllowUnsignedInstallationPackages = row.dontAllowUnsignedInstallationPackages
    it.requireEncryptedSMIMEMessages = row.requireEncryptedSMIMEMessages
    it.allowSMIMESoftCerts = row.allowSMIMESoftCerts
    it.allowSMIMEEncryptionAlgorithmNegotiation = row.allowSMIMEEncryptionAlgorithmNegotiation
    it.requireSignedSMIMEMessages = row.requireSignedSMIMEMessages
    it.requireSignedSMIMEAlgorithm = row.requireSignedSMIMEAlgorithm
    it.requireEncryptionSMIMEAlgorithm = row.requireEncryptionSMIMEAlgorithm
    // These values are assigned as they are, not copied, so the copy and the row refer to the same
    // objects.
    it.unapprovedInRomApplicationList = row.unapprovedInRomApplicationList
    it.approvedInRomApplicationList = row.approvedInRomApplicationList
    it.protocolPoliciesUnsupported = row.protocolPoliciesUnsupported
}
