package com.brivirix.hd3.domain.model

/**
 * Who sends a request and how the server is to know the device: the values of the request's
 * URI and ActiveSync headers. The flags are "T" or "F".
 */
class AuthInfo(
    val userId: String,
    val deviceId: String,
    val deviceType: String,
    val protocolVersion: EASVersion,
    val policyKey: String?,
    val usePlainQueryOnly: String?,
    val useHexFormatDeviceId: String?,
)
