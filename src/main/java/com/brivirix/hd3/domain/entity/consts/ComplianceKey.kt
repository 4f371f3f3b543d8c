package com.brivirix.hd3.domain.entity.consts

/**
 * Keys of the compliance Bundle (GeneralKey.COMPLIANCE_BUNDLE_KEY). toString() gives the key
 * itself (the constant's name).
 */
enum class ComplianceKey {
    /** Present when a compliance set applies to the account. */
    COMPLIANCE_SET,
}
