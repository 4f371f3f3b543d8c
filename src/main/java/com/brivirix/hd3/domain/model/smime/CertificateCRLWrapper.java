package com.brivirix.hd3.domain.model.smime;

import com.brivirix.hd3.domain.entity.EasRecipientEntity;
import com.brivirix.hd3.domain.exception.CRLNotFoundException;
import com.brivirix.hd3.domain.exception.CertificateVerificationException;
import com.brivirix.hd3.domain.exception.RevokedOrExpiredCertificateException;
import com.brivirix.hd3.domain.smime.SMIMECertificateVerifier;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A recipient whose certificate is to be checked against its revocation list (CRL): the
 * recipient, and after the default check its certificate and the CRL's addresses (the URIs of
 * the certificate's CRL distribution points, RFC 5280 4.2.1.13).
 */
public class CertificateCRLWrapper {

    /** id-ce-cRLDistributionPoints */
    private static final String CRL_DISTRIBUTION_POINTS_OID = "2.5.29.31";
    /** GeneralName uniformResourceIdentifier: [6] IA5String, primitive. */
    private static final int TAG_URI = 0x86;
    /**
     * Universal OCTET STRING, as getExtensionValue wraps the extension in one.
     */
    private static final int TAG_OCTET_STRING = 0x04;
    /**
     * Bit 6 of a tag marks a constructed value, such as a SEQUENCE (0x30) or a context tag [0]
     * (0xA0).
     */
    private static final int CONSTRUCTED = 0x20;

    public final EasRecipientEntity recipient;
    private X509Certificate mCertificate;
    private final List<String> mCRLDistributionPoints = new ArrayList<>();

    public CertificateCRLWrapper(EasRecipientEntity recipient) {
        this.recipient = recipient;
    }

    /** The recipients of the wrappers, in their order. */
    public static List<EasRecipientEntity> convertEasRecipientList(List<CertificateCRLWrapper> wrappers) {
        List<EasRecipientEntity> recipients = new ArrayList<>(wrappers.size());
        for (CertificateCRLWrapper wrapper : wrappers) {
            recipients.add(wrapper.recipient);
        }
        return recipients;
    }

    /**
     * Verifies the certificate without its revocation list, then reads where the list is.
     *
     * @throws CertificateVerificationException     the certificate is unreadable or not trusted
     * @throws RevokedOrExpiredCertificateException the certificate is out of its validity
     * @throws CRLNotFoundException                 the certificate names no revocation list
     */
    public void defaultVerifyCertAndGetCRLDP(SMIMECertificateVerifier verifier)
            throws CertificateVerificationException, RevokedOrExpiredCertificateException, CRLNotFoundException {
        // false: revocation is not checked here, as the CRL's addresses are read only afterwards.
        verifier.checkValid(recipient, false);

        try {
            // The certificate is stored as text and read as US-ASCII bytes; a missing certificate,
            // a wrong type or unreadable data all end as CertificateVerificationException.
            mCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(recipient.getCertificate().getBytes(StandardCharsets.US_ASCII)));
        } catch (CertificateException | ClassCastException | NullPointerException e) {
            throw new CertificateVerificationException("Unreadable certificate of " + recipient.getEmailAddress(), e);
        }

        // Cleared so that a second check does not add the points twice.
        mCRLDistributionPoints.clear();
        // null when the certificate has no such extension.
        byte[] extension = mCertificate.getExtensionValue(CRL_DISTRIBUTION_POINTS_OID);
        if (extension != null) {
            collectUris(extension, 0, extension.length, mCRLDistributionPoints);
        }
        // A certificate whose distribution points name no URI, only directory names for instance,
        // counts as having none.
        if (mCRLDistributionPoints.isEmpty()) {
            throw new CRLNotFoundException("No CRL distribution point in the certificate of "
                    + recipient.getEmailAddress());
        }
    }

    /** The certificate read by the default check, or null before it. */
    public X509Certificate getCertificate() {
        return mCertificate;
    }

    /** The URIs of the certificate's revocation lists, empty before the default check. */
    public List<String> getCRLDistributionPoints() {
        // A read-only view that follows later checks; callers cannot change it.
        return Collections.unmodifiableList(mCRLDistributionPoints);
    }

    /**
     * Walks the DER values between start and end and adds the text of every URI general name;
     * the OCTET STRING of the extension and every constructed value are entered.
     */
    private static void collectUris(byte[] der, int start, int end, List<String> uris) {
        int pos = start;
        // A value needs at least a tag and a length byte; a single byte left over is ignored.
        while (pos + 2 <= end) {
            int tag = der[pos++] & 0xff;
            // Short form: below 0x80 the byte is the length. Long form: 0x82 0x01 0x2C gives 300.
            int length = der[pos++] & 0xff;
            if ((length & 0x80) != 0) {
                int count = length & 0x7f;
                // At most 3 length bytes keep the length below 2^24, so it cannot overflow an int;
                // 0x80, the indefinite length, stops the walk.
                if (count == 0 || count > 3 || pos + count > end) {
                    return;
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (der[pos++] & 0xff);
                }
            }
            // A value running past its parent stops the walk, keeping the URIs found so far.
            if (pos + length > end) {
                return;
            }
            // Only URI names are taken; other primitive values are skipped.
            if (tag == TAG_URI) {
                // IA5String is 7-bit ASCII, so US-ASCII decodes it.
                uris.add(new String(der, pos, length, StandardCharsets.US_ASCII));
            } else if (tag == TAG_OCTET_STRING || (tag & CONSTRUCTED) != 0) {
                collectUris(der, pos, pos + length, uris);
            }
            pos += length;
        }
    }
}
