package com.brivirix.hd3.domain.entity

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.status.CRLReason
import java.io.ByteArrayInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * The S/MIME certificate of a recipient, as the server resolved it (ResolveRecipients): the PEM
 * text, its validity (milliseconds since the epoch), its [keyUsages] (bit i for X.509 KeyUsage
 * bit i, so 4 is keyEncipherment) and, for a member of a distribution list, the list's address
 * ([flags] 4). [crlReason] tells why the revocation list check was passed over, if it was. An
 * unsaved row has id -1.
 */
data class EasRecipientEntity(
    var id: Long = -1,
    var accountKey: Long = -1,
    var emailAddress: String? = null,
    var certificate: String? = null,
    var validFrom: Long = 0,
    var validTo: Long = 0,
    var lastUpdate: Long = 0,
    var flags: Int = 0,
    var keyUsages: Int = 0,
    var distributionList: String? = null,
    var isRevoked: Boolean = false,
    /** The certificate is taken without a revocation list check. */
    var isIgnoreCRL: Boolean = false,
    @get:JvmName("getCRLReason") @set:JvmName("setCRLReason")
    var crlReason: CRLReason? = null,
) {
    companion object {
        private const val TAG = "EasRecipientEntity"

        /** A certificate without the KeyUsage extension may be used for everything. */
        private const val ALL_KEY_USAGES = (1 shl 9) - 1

        /**
         * The key usages of the first certificate of a PEM text, as bits (see the class
         * comment); 0 when the text holds no readable certificate.
         */
        @JvmStatic
        fun getKeyUsageFlagFromPemData(pem: String?): Int {
            if (pem == null) {
                return 0
            }
            return try {
                // Only the first certificate of the text is read; any that follow are ignored. PEM
                // text is plain ASCII.
                val cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(pem.toByteArray(Charsets.US_ASCII)))
                    as X509Certificate
                // A missing KeyUsage extension means no restriction: all nine X.509 bits, 511
                // (0x1FF).
                val usages = cert.keyUsage ?: return ALL_KEY_USAGES
                var bits = 0
                // Capped at 31 so the shift stays inside a positive Int. For example, [false,
                // false, true] gives 4 (keyEncipherment).
                for (i in 0 until minOf(usages.size, 31)) {
                    if (usages[i]) {
                        bits = bits or (1 shl i)
                    }
                }
                bits
            } catch (e: CertificateException) {
                // Text that can't be read gives 0, no usage, instead of an error.
                LogTimber.tag(TAG).w("unreadable certificate: %s", e.toString())
                0
            } catch (e: ClassCastException) {
                // A certificate of another type also gives 0.
                LogTimber.tag(TAG).w("not an X.509 certificate: %s", e.toString())
                0
            }
        }
    }
}
