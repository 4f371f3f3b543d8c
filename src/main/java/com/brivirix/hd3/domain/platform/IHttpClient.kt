package com.brivirix.hd3.domain.platform

import com.brivirix.hd3.domain.http.NxCommonRequest
import com.brivirix.hd3.domain.http.NxConnectionResponseBase
import com.brivirix.hd3.domain.http.NxHttpParams
import com.brivirix.hd3.domain.model.AuthInfo
import com.brivirix.hd3.domain.model.EASVersion
import java.io.IOException
import java.net.URI
import java.util.Locale

/**
 * Sends the requests of one account's server and knows how to address it.
 */
interface IHttpClient {
    /**
     * Sends the request and returns the reply, whatever its status; a failure of the connection
     * throws.
     *
     * @param timeout milliseconds to wait for the reply, -1 for the default
     */
    @Throws(IOException::class)
    fun execute(request: NxCommonRequest, timeout: Int, params: NxHttpParams?): NxConnectionResponseBase

    /** The Location of the last redirect reply, or null. */
    fun getRedirectLocation(): String?

    /** The URI of path on the server, with the query string if not null. */
    fun makeRequestUri(path: String, query: String?): URI

    fun getLocale(): Locale?

    fun getAuth(): AuthInfo

    /** "T" when replies may come as multipart, or null. */
    fun getAcceptMultiPart(): String?

    fun getUserAgent(): String?

    /** The value of the base64 query's tag 8, or null. */
    fun getRoundTripId(): String?

    /** The value of the X-MS-WL header, or null. */
    fun getMSWLHeaderValue(): String?

    /** The value of the Host header. */
    fun getHostUrl(): String

    fun setAuthenticationHeader(request: NxCommonRequest)

    fun setExtraHeaders(request: NxCommonRequest)
}

/** The protocol versions this client speaks, newest first. */
fun getVersionSupportByClient(): Array<EASVersion> = arrayOf(
    EASVersion.EAS_16_1, EASVersion.EAS_16_0, EASVersion.EAS_14_1, EASVersion.EAS_14_0,
    EASVersion.EAS_12_1, EASVersion.EAS_12_0, EASVersion.EAS_2_5,
)

/** The versions before 14.0, newest first, for servers that are to be kept to them. */
fun getVersionSupportedByClientLegacy(): Array<EASVersion> = arrayOf(
    EASVersion.EAS_12_1, EASVersion.EAS_12_0, EASVersion.EAS_2_5,
)
