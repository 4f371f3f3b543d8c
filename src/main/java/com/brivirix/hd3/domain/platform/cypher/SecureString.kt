package com.brivirix.hd3.domain.platform.cypher

/**
 * A secret (password, token) that is not written out by toString(); toInsecureString() gives the
 * text itself where it has to be sent.
 */
class SecureString(private val chars: CharArray) : CharSequence {

    override val length: Int
        get() = chars.size

    override fun get(index: Int): Char = chars[index]

    /**
     * The range is copied, so the sub-sequence does not share this array.
     */
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        SecureString(chars.copyOfRange(startIndex, endIndex))

    fun toInsecureString(): String = String(chars)

    /**
     * Shows the secret's length in logs, never its text.
     */
    override fun toString(): String = "*".repeat(chars.size)
}

fun String.toSecureString(): SecureString = SecureString(toCharArray())
