package com.brivirix.hd3.domain.entity

import com.brivirix.hd3.domain.model.ServerType

/**
 * A mail account. For an ActiveSync account: the receive host auth ([hostAuthKeyRecv]), the
 * negotiated [protocolVersion], the [serverType] detected from OPTIONS (ServerType.getType()),
 * the folder hierarchy [syncKey], the X-MS-PolicyKey ([securitySyncKey]) and the row id of its
 * policy ([policyKey], 0 for none). [flags] hold what the server supports and the account's
 * state (0x20: security hold, 0x200000: Find supported, 0x1000000: IRM supported, ...);
 * [extraFlags] 0x1: OneDrive supported. [syncInterval] is in minutes (-2 push, -3 by peak
 * schedule), [pingDuration] the heartbeat in seconds, [maxPingFolder] the most folders a Ping
 * may carry (0 for no limit), [messageFormat] the body wanted (0 text, 1 HTML, 2 MIME).
 * [protocolType] is one of PROTOCOL_*. An unsaved row has id -1.
 */
data class AccountEntity(
    var id: Long = -1,
    var emailAddress: String? = null,
    var displayName: String? = null,
    var protocolType: String = PROTOCOL_EAS,
    var accountManagerType: String? = null,
    var hostAuthKeyRecv: Long = -1,
    var protocolVersion: String? = null,
    var serverType: String? = null,
    var exchangeBuildNumber: String? = null,
    var ewsUrl: String? = null,
    var ewsUseTrustAll: Boolean = false,
    var syncKey: String? = null,
    var policyKey: Long = 0,
    var securitySyncKey: String? = null,
    var deviceId: String? = null,
    var flags: Int = 0,
    var extraFlags: Int = 0,
    var syncInterval: Int = -2,
    var pingDuration: Long = 480,
    var maxPingFolder: Int = 0,
    var messageFormat: Int = 1,
    var bodyTruncationSize: Int = 0,
    var userAllowHtmlEmail: Boolean = true,
    var usePlainQuery: Boolean = false,
    var useHexFormatDeviceId: Boolean = false,
    var isCompliance: Boolean = false,
) {
    /** The server answers the Find command (16.1 and up, genuine Exchange). */
    fun canFindApi(): Boolean = (flags and FLAG_SUPPORTS_FIND) != 0

    /** The server is Google's (G Suite / Gmail). */
    fun isGSuiteServer(): Boolean = ServerType.isGmailServer(serverType)

    /** The server is Microsoft's hosted Outlook (Office 365, Outlook.com). */
    fun isOutlookServer(): Boolean = ServerType.Office365.type == serverType

    /**
     * protocolType defaults to PROTOCOL_EAS, so an entity built without one counts as ActiveSync.
     */
    fun isActiveSync(): Boolean = protocolType == PROTOCOL_EAS

    fun isEWSProtocolType(): Boolean = protocolType == PROTOCOL_EWS

    /** A personal (IMAP or POP3) account. */
    fun isPersonalProtocolType(): Boolean =
        protocolType == PROTOCOL_IMAP || protocolType == PROTOCOL_POP3

    /**
     * The PROTOCOL_* strings are compared exactly, with case, unlike the host names below.
     */
    companion object {
        const val PROTOCOL_EAS = "eas"
        const val PROTOCOL_EWS = "ews"
        const val PROTOCOL_IMAP = "imap"
        const val PROTOCOL_POP3 = "pop3"

        /**
         * Must stay the Find bit named in the class comment; canFindApi() tests only this bit.
         */
        private const val FLAG_SUPPORTS_FIND = 0x200000

        /** True for a host of Microsoft's hosted Exchange (Office 365 / Outlook on the web). */
        @JvmStatic
        fun isOffice365Server(hostAuth: HostAuthEntity?): Boolean {
            // No host auth, or one without an address, is never Office 365.
            val address = hostAuth?.address ?: return false
            // Only whole host names match, with case ignored: a subdomain, an appended port or a
            // trailing dot does not match.
            return OFFICE365_HOSTS.any { it.equals(address, ignoreCase = true) }
        }

        private val OFFICE365_HOSTS =
            listOf("outlook.office365.com", "outlook.office.com", "m.outlook.com")
    }
}
