package com.brivirix.hd3.domain.entity.consts

/**
 * Keys of the values that operations put in their result Bundles and that accounts keep as
 * extras. toString() gives the key itself (the constant's name).
 */
enum class GeneralKey {
    /** The int status code of an operation (0 or the command's status). */
    STATUS_CODE,

    /** The server details kept with an account (a JSON text per entry). */
    EXTRA_DATA,

    /** The Bundle of compliance values inside an OPTIONS result. */
    COMPLIANCE_BUNDLE_KEY,
}
