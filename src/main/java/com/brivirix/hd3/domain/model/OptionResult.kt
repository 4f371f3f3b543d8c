package com.brivirix.hd3.domain.model

/**
 * What the OPTIONS request told of a server. statusCode is 0 on success, else the HTTP status or
 * an error code; extraData holds the reply's headers as JSON (name to value). The use* flags are
 * "T" when the server offers that command (MS-ASProtocolCommands), null otherwise.
 */
class OptionResult {
    /**
     * Every field stays null until the reply is read, so a null status means it was never set,
     * while 0 means success.
     */
    var statusCode: Int? = null
    var protocolVersion: String? = null
    var protocolVersionServerSupported: String? = null
    var serverAsVersion: String? = null
    var redirectAddress: String? = null
    var redirectDisabled: Boolean? = null
    var extraData: String? = null
    var useProvision: String? = null
    var useSetting: String? = null
    var usePing: String? = null
    var useFind: String? = null
    var useFolderOps: String? = null
    var complianceResult: ComplianceResult? = null
}
