package com.brivirix.hd3.domain.entity

/**
 * The security policy an account is provisioned with, with the values of an empty policy (no
 * restriction) until set. Password mode 0 means no password is required; sizes are in bytes and
 * 0 means no limit, except the body truncation sizes, in KB, where -1 means no limit (JobSyncProxy
 * caps bodies at 0 KB otherwise).
 */
class PolicyEntity {
    /**
     * Zero or false is no restriction; the exceptions are the -1 truncation sizes and
     * allowSMIMESoftCerts, which defaults to true.
     */
    var passwordMode: Int = 0
    var passwordMinLength: Int = 0
    var passwordMaxFails: Int = 0
    var passwordExpirationDays: Int = 0
    var passwordHistory: Int = 0
    var passwordComplexChars: Int = 0
    var alphanumericDevicePasswordRequired: Boolean = false
    var passwordRecoveryEnabled: Boolean = false
    var maxScreenLockTime: Int = 0
    var requireRemoteWipe: Boolean = false
    var requireAccountOnlyRemoteWipe: Boolean = false
    var requireEncryption: Boolean = false
    var requireEncryptionExternal: Boolean = false
    var requireManualSyncWhenRoaming: Boolean = false
    var dontAllowCamera: Boolean = false
    var dontAllowAttachments: Boolean = false
    var dontAllowHtml: Boolean = false
    var maxAttachmentSize: Int = 0
    /**
     * -1, not 0, is the unlimited value here: 0 would cap text bodies at 0 KB.
     */
    var maxTextTruncationSize: Int = -1
    /**
     * The same rule applies to HTML bodies.
     */
    var maxHtmlTruncationSize: Int = -1
    var maxEmailLookback: Int = 0
    var maxCalendarLookback: Int = 0
    var allowBluetooth: Int = 2
    var dontAllowSimpleDevicePassword: Boolean = false
    var dontAllowStorageCard: Boolean = false
    var dontAllowUnsignedApplications: Boolean = false
    var dontAllowWiFi: Boolean = false
    var dontAllowTextMessaging: Boolean = false
    var dontAllowIrDA: Boolean = false
    var dontAllowDesktopSync: Boolean = false
    var dontAllowBrowser: Boolean = false
    var dontAllowConsumerEmail: Boolean = false
    var dontAllowRemoteDesktop: Boolean = false
    var dontAllowPop3Imap: Boolean = false
    var dontAllowInternetSharing: Boolean = false
    var dontAllowUnsignedInstallationPackages: Boolean = false
    var requireEncryptedSMIMEMessages: Boolean = false
    var allowSMIMESoftCerts: Boolean = true
    var allowSMIMEEncryptionAlgorithmNegotiation: Int = 2
    var requireSignedSMIMEMessages: Boolean = false
    var requireSignedSMIMEAlgorithm: Int = 0
    var requireEncryptionSMIMEAlgorithm: Int = 0
    var unapprovedInRomApplicationList: String? = null
    var approvedInRomApplicationList: String? = null

    /** The policies the device can't enforce, each followed by '\u0001'; null when none. */
    var protocolPoliciesUnsupported: String? = null

    /** Drops the password settings that mean nothing without a password. */
    fun normalize() {
        // Only a policy without a password is changed. For example, mode 0 with a minimum length
        // of 8 ends with length 0, and the screen lock time is cleared too.
        if (passwordMode == 0) {
            passwordMinLength = 0
            passwordMaxFails = 0
            passwordExpirationDays = 0
            passwordHistory = 0
            passwordComplexChars = 0
            alphanumericDevicePasswordRequired = false
            maxScreenLockTime = 0
        }
    }
}
