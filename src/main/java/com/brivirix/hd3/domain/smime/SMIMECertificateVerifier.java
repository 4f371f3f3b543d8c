package com.brivirix.hd3.domain.smime;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.EasRecipientEntity;
import com.brivirix.hd3.domain.exception.CRLNotFoundException;
import com.brivirix.hd3.domain.exception.CertificateVerificationException;
import com.brivirix.hd3.domain.exception.RevokedOrExpiredCertificateException;
import com.brivirix.hd3.domain.model.smime.CertificateCRLWrapper;
import com.brivirix.hd3.domain.repository.CertificateRepository;
import com.brivirix.hd3.domain.status.CRLReason;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the S/MIME certificates of recipients with the JDK: the first certificate of a
 * recipient's PEM text must be within its validity and chain up (PKIX, the other certificates of
 * the text serving as intermediates) to a CA the system trusts. Revocation is checked against
 * the certificate's revocation lists (CRL distribution points, http and https), which
 * verifyCRLAndUpdateDB downloads, verifies and keeps under the cache dir ("crl") until their
 * next update; checkValid only reads the kept lists.
 */
public class SMIMECertificateVerifier {

    private static final String TAG = "SMIMECertificateVerifier";
    private static final String CRL_DIR = "crl";
    /**
     * In milliseconds: 15 s to connect, 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private final Context mContext;
    private final CertificateRepository mCertificateRepository;
    /**
     * Built on first use by getTrustAnchors and reused by this verifier from then on.
     */
    private Set<TrustAnchor> mTrustAnchors;

    public SMIMECertificateVerifier(Context context, CertificateRepository certificateRepository) {
        mContext = context;
        mCertificateRepository = certificateRepository;
    }

    /**
     * Verifies a recipient's certificate; with checkCRL (and unless the recipient is taken
     * without a revocation check), also against its kept revocation list.
     *
     * @throws CertificateVerificationException     the certificate is unreadable or not trusted
     * @throws RevokedOrExpiredCertificateException the certificate is out of its validity, or revoked
     * @throws CRLNotFoundException                 the certificate names no revocation list, or
     *                                              none of its lists has been fetched
     */
    public void checkValid(EasRecipientEntity recipient, boolean checkCRL)
            throws CertificateVerificationException, RevokedOrExpiredCertificateException, CRLNotFoundException {
        // Without the revocation check, only the validity and the trust chain are checked.
        if (!checkCRL || recipient.isIgnoreCRL()) {
            verifyCertificate(recipient);
            return;
        }
        // the default check verifies the certificate (checkValid without CRL) and reads its CRL addresses
        CertificateCRLWrapper wrapper = new CertificateCRLWrapper(recipient);
        wrapper.defaultVerifyCertAndGetCRLDP(this);
        File dir = crlDir(mContext);
        // The first address that has a current kept list decides, and later addresses are not
        // read. Nothing is downloaded here, so a list that verifyCRLAndUpdateDB has not fetched,
        // or one past its next update, ends in CRLNotFoundException.
        for (String uri : wrapper.getCRLDistributionPoints()) {
            X509CRL crl = readKeptCrl(dir, uri);
            if (crl != null) {
                if (crl.isRevoked(wrapper.getCertificate())) {
                    throw new RevokedOrExpiredCertificateException("Revoked certificate of "
                            + recipient.getEmailAddress(), true);
                }
                return;
            }
        }
        throw new CRLNotFoundException("No revocation list fetched for the certificate of "
                + recipient.getEmailAddress());
    }

    /**
     * Fetches the revocation lists of the wrappers' certificates (after their default check) and
     * keeps the recipients whose certificate is not revoked. A revoked certificate is marked
     * revoked in the repository and left out; one found no longer revoked is marked back. A
     * certificate whose list can't be had fails the whole check, unless lenientCRLCheck: then it
     * is kept with CRLReason.CRL_NOT_FOUND. Wrappers the default check passed without a
     * certificate or without a list address are kept as they are.
     *
     * @throws CRLNotFoundException a list could not be had and the check is not lenient
     */
    public List<CertificateCRLWrapper> verifyCRLAndUpdateDB(Context context, List<CertificateCRLWrapper> wrappers,
                                                            boolean lenientCRLCheck) throws CRLNotFoundException {
        List<CertificateCRLWrapper> valid = new ArrayList<>();
        if (wrappers == null) {
            return valid;
        }
        // A null context falls back to the one given at construction.
        File dir = crlDir(context != null ? context : mContext);
        // Keeps null results as well, so each address is tried at most once per call. For example,
        // ten recipients whose certificates name the same list cause one download.
        Map<String, X509CRL> fetched = new HashMap<>();
        // Ids are gathered during the loop and written in at most two batch updates after it.
        // Recipients without a stored id (id <= 0) only get the in-memory flag.
        Set<Long> revoked = new HashSet<>();
        Set<Long> restored = new HashSet<>();

        for (CertificateCRLWrapper wrapper : wrappers) {
            EasRecipientEntity recipient = wrapper.recipient;
            X509Certificate certificate = wrapper.getCertificate();
            // Nothing to check against, so the wrapper is kept unchecked.
            if (certificate == null || wrapper.getCRLDistributionPoints().isEmpty()) {
                valid.add(wrapper);
                continue;
            }
            X509CRL crl = null;
            for (String uri : wrapper.getCRLDistributionPoints()) {
                // containsKey rather than a null check, so an address that failed is not tried
                // again for the next wrapper.
                if (!fetched.containsKey(uri)) {
                    fetched.put(uri, fetchCrl(dir, uri, recipient));
                }
                crl = fetched.get(uri);
                if (crl != null) {
                    break;
                }
            }
            if (crl == null) {
                // Thrown in the middle of the loop, before the repository updates below. Marks
                // found for earlier wrappers are then not stored.
                if (!lenientCRLCheck) {
                    throw new CRLNotFoundException("Could not fetch the revocation list of the certificate of "
                            + recipient.getEmailAddress());
                }
                recipient.setCRLReason(CRLReason.CRL_NOT_FOUND);
                valid.add(wrapper);
            } else if (crl.isRevoked(certificate)) {
                LogTimber.tag(TAG).i("certificate of %s is revoked", recipient.getEmailAddress());
                if (recipient.getId() > 0) {
                    revoked.add(recipient.getId());
                }
                recipient.setRevoked(true);
            } else {
                // Written back only for a recipient that was marked revoked, so unchanged
                // recipients cause no update.
                if (recipient.isRevoked() && recipient.getId() > 0) {
                    restored.add(recipient.getId());
                }
                recipient.setRevoked(false);
                valid.add(wrapper);
            }
        }

        if (!revoked.isEmpty()) {
            mCertificateRepository.updateRevoked(revoked, true);
        }
        if (!restored.isEmpty()) {
            mCertificateRepository.updateRevoked(restored, false);
        }
        return valid;
    }

    /** The validity and the trust chain of the recipient's first certificate. */
    private void verifyCertificate(EasRecipientEntity recipient)
            throws CertificateVerificationException, RevokedOrExpiredCertificateException {
        List<X509Certificate> certificates = readCertificates(recipient);
        // readCertificates never returns an empty list.
        X509Certificate certificate = certificates.get(0);
        try {
            // Checked before the chain, so an expired certificate reports
            // RevokedOrExpiredCertificateException rather than an untrusted one.
            certificate.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            throw new RevokedOrExpiredCertificateException("Certificate of " + recipient.getEmailAddress()
                    + " is out of its validity: " + e.getMessage(), false);
        }
        try {
            trustedPath(certificates);
        } catch (GeneralSecurityException e) {
            throw new CertificateVerificationException("Untrusted certificate of " + recipient.getEmailAddress(), e);
        }
    }

    /** The chain from the first of the certificates, through the others, to a trusted CA. */
    private CertPath trustedPath(List<X509Certificate> certificates) throws GeneralSecurityException {
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(certificates.get(0));
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(getTrustAnchors(), target);
        // Revocation is checked separately against the kept lists. With it enabled, the builder
        // would look for revocation data itself.
        parameters.setRevocationEnabled(false);
        // The recipient's certificates serve as intermediates for building the path.
        parameters.addCertStore(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(certificates)));
        return CertPathBuilder.getInstance("PKIX").build(parameters).getCertPath();
    }

    /** The certificates of the recipient's PEM text, in their order; at least one. */
    private static List<X509Certificate> readCertificates(EasRecipientEntity recipient)
            throws CertificateVerificationException {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            String pem = recipient.getCertificate();
            if (pem != null) {
                // PEM is ASCII text, and generateCertificates reads every certificate in it, in
                // order.
                for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(
                        new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
                    certificates.add((X509Certificate) certificate);
                }
            }
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new CertificateVerificationException("Unreadable certificate of " + recipient.getEmailAddress(), e);
        }
        if (certificates.isEmpty()) {
            throw new CertificateVerificationException("No certificate for " + recipient.getEmailAddress());
        }
        return certificates;
    }

    /** The CAs the system trusts (those of the default trust manager). */
    private synchronized Set<TrustAnchor> getTrustAnchors() throws GeneralSecurityException {
        if (mTrustAnchors == null) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the system's default trusted CAs.
            factory.init((KeyStore) null);
            Set<TrustAnchor> anchors = new HashSet<>();
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    for (X509Certificate ca : ((X509TrustManager) manager).getAcceptedIssuers()) {
                        anchors.add(new TrustAnchor(ca, null));
                    }
                }
            }
            mTrustAnchors = anchors;
        }
        return mTrustAnchors;
    }

    private static File crlDir(Context context) {
        return new File(context.getCacheDir(), CRL_DIR);
    }

    private static File crlFile(File dir, String uri) {
        try {
            StringBuilder name = new StringBuilder();
            // The file name is the SHA-1 of the address in hex: 40 characters plus ".crl". Any
            // address thus gives a fixed-length name that is valid on the file system.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                // Locale.ROOT keeps the hex digits the same under any default locale.
                name.append(String.format(Locale.ROOT, "%02x", b));
            }
            return new File(dir, name.append(".crl").toString());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The kept list of that address while it is current (before its next update), else null. */
    private static X509CRL readKeptCrl(File dir, String uri) {
        File file = crlFile(dir, uri);
        if (!file.isFile()) {
            return null;
        }
        try {
            X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509")
                    .generateCRL(new ByteArrayInputStream(FileUtils.readFileToByteArray(file)));
            Date nextUpdate = crl.getNextUpdate();
            // A list without a next update stays current indefinitely. One past its next update is
            // ignored, but its file stays until a new fetch overwrites it.
            return nextUpdate == null || nextUpdate.after(new Date()) ? crl : null;
        } catch (IOException | GeneralSecurityException | ClassCastException e) {
            LogTimber.tag(TAG).w("unreadable kept CRL of %s: %s", uri, e);
            // An unreadable file is removed, so the next fetch writes a fresh one.
            file.delete();
            return null;
        }
    }

    /**
     * The current list of that address: the kept one, or else downloaded, verified against its
     * issuer (a certificate of the recipient's trusted chain or a trusted CA) and kept. Null when
     * it can't be had.
     */
    private X509CRL fetchCrl(File dir, String uri, EasRecipientEntity recipient) {
        X509CRL kept = readKeptCrl(dir, uri);
        if (kept != null) {
            return kept;
        }
        // The scheme is compared case-insensitively; any other scheme, such as ldap, is never
        // fetched.
        String scheme = uri.toLowerCase(Locale.ROOT);
        if (!scheme.startsWith("http://") && !scheme.startsWith("https://")) {
            LogTimber.tag(TAG).i("CRL address not fetched (not http): %s", uri);
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                LogTimber.tag(TAG).w("CRL %s: HTTP %d", uri, status);
                return null;
            }
            byte[] data;
            try (InputStream in = connection.getInputStream()) {
                data = IOUtils.toByteArray(in);
            }
            X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(data));
            // Verified before it is kept, so only a list signed by a known issuer reaches the
            // cache.
            if (!verifyIssuer(crl, recipient)) {
                LogTimber.tag(TAG).w("CRL %s: no issuer certificate verifies it", uri);
                return null;
            }
            Date nextUpdate = crl.getNextUpdate();
            // A list that is already past its next update is neither kept nor used.
            if (nextUpdate != null && !nextUpdate.after(new Date())) {
                LogTimber.tag(TAG).w("CRL %s is out of date (next update %s)", uri, nextUpdate);
                return null;
            }
            File file = crlFile(dir, uri);
            // Written to a temporary file and then renamed, so a reader never sees a partly
            // written list. If the rename fails, the list still serves this call but is not kept.
            File temp = new File(dir, file.getName() + ".tmp");
            FileUtils.writeByteArrayToFile(temp, data);
            if (!temp.renameTo(file)) {
                temp.delete();
            }
            LogTimber.tag(TAG).d("CRL %s fetched: %d bytes", uri, data.length);
            return crl;
        } catch (IOException | GeneralSecurityException | ClassCastException e) {
            LogTimber.tag(TAG).w("could not fetch CRL %s: %s", uri, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Whether a certificate named as the list's issuer, of the recipient's trusted chain or a trusted CA, signed it. */
    private boolean verifyIssuer(X509CRL crl, EasRecipientEntity recipient) {
        List<X509Certificate> candidates = new ArrayList<>();
        try {
            // If no trusted chain can be built, only the trusted CAs remain as candidates.
            for (Certificate certificate : trustedPath(readCertificates(recipient)).getCertificates()) {
                candidates.add((X509Certificate) certificate);
            }
        } catch (CertificateVerificationException | GeneralSecurityException e) {
            // the trusted CAs may still have signed it
        }
        try {
            for (TrustAnchor anchor : getTrustAnchors()) {
                candidates.add(anchor.getTrustedCert());
            }
        } catch (GeneralSecurityException e) {
            LogTimber.tag(TAG).w("no trusted CAs: %s", e);
        }
        for (X509Certificate candidate : candidates) {
            // The names are matched first, then the signature. Every certificate with the issuer's
            // name is tried, in case several share it.
            if (candidate.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
                try {
                    crl.verify(candidate.getPublicKey());
                    return true;
                } catch (GeneralSecurityException e) {
                    // another certificate of that name may have signed it
                }
            }
        }
        return false;
    }
}
