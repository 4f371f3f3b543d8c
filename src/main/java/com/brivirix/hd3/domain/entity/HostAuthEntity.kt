package com.brivirix.hd3.domain.entity

import com.brivirix.hd3.domain.platform.cypher.SecureString

/**
 * How to reach and log in to an account's server: host, port, credentials and connection flags
 * (FLAG_*; 0x04 marks a server that needs a login). [type] is the authentication scheme
 * ("Bearer" for OAuth, where [extra2] holds the token; empty for Basic with [loginId] and
 * [password]). [tempEmailAddress] and [tempDeviceId] are only carried while an account is being
 * set up. An unsaved row has id -1.
 */
data class HostAuthEntity(
    var id: Long = -1,
    var protocol: String? = null,
    var address: String? = null,
    var port: Int = 0,
    var flags: Int = 0,
    var loginId: String? = null,
    var password: SecureString? = null,
    var domain: String? = null,
    var type: String? = null,
    var extra1: SecureString? = null,
    var extra2: SecureString? = null,
    var clientCertAlias: String? = null,
    var deviceType: String? = null,
    var userAgent: String? = null,
    var userAgentExtra: String? = null,
    var ip: String? = null,
    /** "host:port" of the proxy to go through, or null for none. */
    var proxyInfo: String? = null,
    var tempEmailAddress: String? = null,
    var tempDeviceId: String? = null,
) {
    fun shouldUseSsl(): Boolean = (flags and FLAG_SSL) != 0

    /**
     * Read on its own; it does not depend on FLAG_SSL.
     */
    fun shouldTrustAllServerCerts(): Boolean = (flags and FLAG_TRUST_ALL) != 0

    /** SNI goes with every SSL connection unless FLAG_NO_SNI turns it off. */
    fun shouldUseSNI(): Boolean = shouldUseSsl() && (flags and FLAG_NO_SNI) == 0

    /**
     * Case is ignored, so "bearer" counts too; a null type is never OAuth.
     */
    fun isOAuthType(): Boolean = AUTH_TYPE_OAUTH.equals(type, ignoreCase = true)

    /**
     * The bits are independent, except that FLAG_NO_SNI has effect only together with FLAG_SSL
     * (see shouldUseSNI).
     */
    companion object {
        const val FLAG_SSL = 0x01
        const val FLAG_TRUST_ALL = 0x08
        const val FLAG_NO_SNI = 0x40
        const val AUTH_TYPE_OAUTH = "Bearer"
    }
}
