package com.brivirix.hd3.domain.entity

/**
 * Out-of-office settings (MS-ASCMD Settings Oof): [oofState] 0 off, 1 on, 2 on for the time
 * from [startTime] to [endTime]; for each audience (internal, known external, unknown external)
 * whether the reply is sent (1 or 0), its message and its body type (1 text, 2 HTML). Open so
 * that the Settings reply's content type can extend it.
 */
open class OOFContentEntity {
    /**
     * The defaults are off, with no audience replied to and each body type set to text.
     */
    var oofState: Int = 0
    var startTime: String? = null
    var endTime: String? = null
    var internalEnabled: Int = 0
    var internalReplyMessage: String? = null
    var internalBodyType: Int = 1
    var externalEnabled: Int = 0
    var externalReplyMessage: String? = null
    var externalBodyType: Int = 1
    var externalUnknownEnabled: Int = 0
    var externalUnknownReplyMessage: String? = null
    var externalUnknownBodyType: Int = 1
}
