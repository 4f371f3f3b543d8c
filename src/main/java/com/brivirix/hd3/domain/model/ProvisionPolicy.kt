package com.brivirix.hd3.domain.model

/**
 * The security policy a Provision reply sets (MS-ASPROV), before it is stored as the account's
 * policy. Until set, each value is that of no restriction: false, 0 (no limit), Bluetooth 2
 * (allowed), -1 for the body truncation sizes (KB; 0 would mean headers only). Times are in
 * seconds, other sizes in bytes, age filters are the ActiveSync filter types.
 */
class ProvisionPolicy {
    /** Whether and what kind of device password is required. */
    enum class PasswordMode { None, Simple, Strong }

    /**
     * With None no device password is asked for; the password limits below then keep their 0,
     * which reads as no limit.
     */
    var passwordMode: PasswordMode = PasswordMode.None
    var passwordMinLength: Int = 0
    var passwordMaxFails: Int = 0
    var passwordExpirationDays: Int = 0
    var passwordHistory: Int = 0
    var passwordComplexChars: Int = 0
    var alphanumericDevicePasswordRequired: Boolean = false
    var passwordRecoveryEnabled: Boolean = false
    /**
     * In seconds; 0 leaves screen locking unrestricted by this policy.
     */
    var maxScreenLockTime: Int = 0
    var requireRemoteWipe: Boolean = false
    var requireAccountOnlyRemoteWipe: Boolean = false
    var requireDeviceEncryption: Boolean = false
    var requireEncryptionExternal: Boolean = false
    var requireManualSyncWhenRoaming: Boolean = false
    var dontAllowCamera: Boolean = false
    var dontAllowAttachments: Boolean = false
    var dontAllowHtml: Boolean = false
    var dontAllowSimpleDevicePassword: Boolean = false
    var dontAllowStorageCard: Boolean = false
    var dontAllowUnsignedApplications: Boolean = false
    var dontAllowUnsignedInstallationPackages: Boolean = false
    var dontAllowWiFi: Boolean = false
    var dontAllowTextMessaging: Boolean = false
    var dontAllowIrDA: Boolean = false
    var dontAllowDesktopSync: Boolean = false
    var dontAllowBrowser: Boolean = false
    var dontAllowConsumerEmail: Boolean = false
    var dontAllowRemoteDesktop: Boolean = false
    var dontAllowInternetSharing: Boolean = false
    var dontAllowPop3Imap: Boolean = false
    var maxAttachmentSize: Int = 0
    /**
     * -1 is kept apart from 0 because 0 would cut the body to headers only, so an unset limit must
     * never read as 0.
     */
    var maxEmailBodyTruncationSize: Int = -1
    var maxEmailHTMLBodyTruncationSize: Int = -1
    var maxEmailAgeFilter: Int = 0
    var maxCalendarAgeFilter: Int = 0
    /**
     * Bluetooth is a level, not a flag: 2 allows it fully, so a 0 default would restrict it.
     */
    var allowBluetooth: Int = 2
    var requireEncryptedSMIMEMessages: Boolean = false
    var requireSignedSMIMEMessages: Boolean = false
    var allowSMIMESoftCerts: Boolean = false
    /**
     * The S/MIME algorithm values are kept as the reply's codes; 0 until set.
     */
    var allowSMIMEEncryptionAlgorithmNegotiation: Int = 0
    var requireSignedSMIMEAlgorithm: Int = 0
    var requireEncryptionSMIMEAlgorithm: Int = 0
}
