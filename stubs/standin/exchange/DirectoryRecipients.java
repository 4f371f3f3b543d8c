// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import org.kxml2.kdom.Element;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * ResolveRecipients over the settings' users (their GAL entries, their certificates from the
 * PEM files "cert.address=path", the owner's free/busy) and ValidateCert (the chain checked
 * against the CA certificates of the setting "ca", PEM files separated by commas).
 */
final class DirectoryRecipients {

    private static final String RR = "ResolveRecipients:";
    private static final String VC = "ValidateCert:";

    private DirectoryRecipients() {
    }

    static void register(StandInServer server, Mailbox mailbox) {
        server.addCommand("ResolveRecipients", DirectoryRecipients::resolveRecipients);
        server.addCommand("ValidateCert", DirectoryRecipients::validateCert);
    }

    /** The certificates of the PEM files that the setting names (comma separated paths). */
    static List<X509Certificate> certificates(Mailbox mailbox, String setting) throws IOException, GeneralSecurityException {
        List<X509Certificate> certificates = new ArrayList<>();
        for (String path : mailbox.settings.getProperty(setting, "").split(",")) {
            if (!path.trim().isEmpty()) {
                try (InputStream in = new FileInputStream(path.trim())) {
                    for (Object c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                        certificates.add((X509Certificate) c);
                    }
                }
            }
        }
        return certificates;
    }

    private static Reply resolveRecipients(EasCall call, Mailbox mailbox) throws Exception {
        Element request = call.wbxml();
        Element options = Wbxml.child(request, "Options");
        String retrieval = Wbxml.text(options, "CertificateRetrieval");
        String maxCertificates = Wbxml.text(options, "MaxCertificates");
        String maxAmbiguous = Wbxml.text(options, "MaxAmbiguousRecipients");
        Element availability = Wbxml.child(options, "Availability");
        Date start = availability == null ? null : DirectoryCommands.date(Wbxml.text(availability, "StartTime"));
        Date end = availability == null ? null : DirectoryCommands.date(Wbxml.text(availability, "EndTime"));
        List<Element> tos = Wbxml.children(request, "To");
        if (tos.isEmpty() || tos.size() > 100 || (availability != null && (start == null || end == null || !start.before(end)))) {
            // 5: protocol error
            return Reply.wbxml(Wbxml.el(RR, "ResolveRecipients", Wbxml.el(RR, "Status", "5")));
        }
        int maxCerts = maxCertificates == null ? 9999 : Integer.parseInt(maxCertificates.trim());
        int maxRecipients = maxAmbiguous == null ? 19 : Integer.parseInt(maxAmbiguous.trim());
        List<Element> responses = new ArrayList<>();
        for (Element to : tos) {
            String text = DirectoryCommands.textOf(to);
            List<String> matches = resolve(mailbox, text);
            // 1: resolved, 2: ambiguous (the matches as suggestions), 4: not resolved
            String status = matches.isEmpty() ? "4" : matches.size() == 1 ? "1" : "2";
            List<Element> recipients = new ArrayList<>();
            for (int i = 0; i < matches.size() && (matches.size() == 1 || i < maxRecipients); i++) {
                String address = matches.get(i);
                // Every match is given Type 1, a directory entry, because only the configured
                // users are searched; a real ActiveSync server also resolves names against the
                // user's contacts and marks those recipients with Type 2.
                recipients.add(Wbxml.el(RR, "Recipient", Wbxml.el(RR, "Type", "1"),
                        Wbxml.el(RR, "DisplayName", DirectoryCommands.gal(mailbox, address)[0]),
                        Wbxml.el(RR, "EmailAddress", address),
                        availability == null ? null : availability(mailbox, address, start, end),
                        retrieval == null || "1".equals(retrieval) ? null
                                : certificatesOf(mailbox, address, "3".equals(retrieval), maxCerts)));
            }
            responses.add(Wbxml.el(RR, "Response", Wbxml.el(RR, "To", text), Wbxml.el(RR, "Status", status),
                    Wbxml.el(RR, "RecipientCount", matches.size()), recipients));
        }
        return Reply.wbxml(Wbxml.el(RR, "ResolveRecipients", Wbxml.el(RR, "Status", "1"), responses));
    }

    /** The users the text names: the one with that address, else those whose names or alias start with it. */
    private static List<String> resolve(Mailbox mailbox, String text) {
        List<String> matches = new ArrayList<>();
        String t = text.trim().toLowerCase(Locale.ROOT);
        int lt = t.indexOf('<');
        if (lt >= 0 && t.endsWith(">")) {
            t = t.substring(lt + 1, t.length() - 1).trim();
        }
        for (String address : mailbox.users.keySet()) {
            if (address.equalsIgnoreCase(t)) {
                return List.of(address);
            }
        }
        if (t.isEmpty()) {
            return matches;
        }
        for (String address : mailbox.users.keySet()) {
            String[] gal = DirectoryCommands.gal(mailbox, address);
            if (gal[0].toLowerCase(Locale.ROOT).startsWith(t) || gal[1].toLowerCase(Locale.ROOT).startsWith(t)
                    || gal[2].toLowerCase(Locale.ROOT).startsWith(t) || gal[8].toLowerCase(Locale.ROOT).startsWith(t)) {
                matches.add(address);
            }
        }
        return matches;
    }

    /** The owner's free/busy; 162 (not retrieved) for a user whose calendar the server has not. */
    private static Element availability(Mailbox mailbox, String address, Date start, Date end) {
        // Any address other than the owner gets status 162 here, because this stub has only the
        // owner's calendar; a real ActiveSync server also returns free/busy for other mailboxes it
        // holds.
        if (!address.equalsIgnoreCase(mailbox.owner)) {
            return Wbxml.el(RR, "Availability", Wbxml.el(RR, "Status", "162"));
        }
        return Wbxml.el(RR, "Availability", Wbxml.el(RR, "Status", "1"),
                Wbxml.el(RR, "MergedFreeBusy", DirectoryMeetings.mergedFreeBusy(mailbox, start, end)));
    }

    /** Status 1 with the certificates (base64 DER), 7 when the user has none, 8 when more than the maximum. */
    private static Element certificatesOf(Mailbox mailbox, String address, boolean mini, int max) throws Exception {
        List<X509Certificate> certificates = certificates(mailbox, "cert." + address);
        String status = certificates.isEmpty() ? "7" : certificates.size() > max ? "8" : "1";
        List<Element> data = new ArrayList<>();
        if ("1".equals(status)) {
            for (X509Certificate certificate : certificates) {
                data.add(Wbxml.el(RR, mini ? "MiniCertificate" : "Certificate",
                        Base64.getEncoder().encodeToString(certificate.getEncoded())));
            }
        }
        return Wbxml.el(RR, "Certificates", Wbxml.el(RR, "Status", status),
                Wbxml.el(RR, "CertificateCount", certificates.size()), Wbxml.el(RR, "RecipientCount", 1), data);
    }

    /** ValidateCert: a Certificate with its Status for each certificate sent. */
    private static Reply validateCert(EasCall call, Mailbox mailbox) throws Exception {
        Element request = call.wbxml();
        List<Element> certificates = Wbxml.children(Wbxml.child(request, "Certificates"), "Certificate");
        if (certificates.isEmpty()) {
            return Reply.wbxml(Wbxml.el(VC, "ValidateCert", Wbxml.el(VC, "Status", "2")));
        }
        List<X509Certificate> chain = new ArrayList<>();
        for (Element e : Wbxml.children(Wbxml.child(request, "CertificateChain"), "Certificate")) {
            X509Certificate c = decode(DirectoryCommands.textOf(e));
            if (c != null) {
                chain.add(c);
            }
        }
        // The request's CheckCRL option is never read and no revocation list is consulted, so this
        // stub never answers with a revoked or revocation-unknown status, unlike a real ActiveSync
        // server that checks revocation when asked.
        List<X509Certificate> trusted = certificates(mailbox, "ca");
        List<Element> statuses = new ArrayList<>();
        for (Element e : certificates) {
            statuses.add(Wbxml.el(VC, "Certificate", Wbxml.el(VC, "Status",
                    validate(decode(DirectoryCommands.textOf(e)), chain, trusted))));
        }
        return Reply.wbxml(Wbxml.el(VC, "ValidateCert", Wbxml.el(VC, "Status", "1"), statuses));
    }

    private static X509Certificate decode(String base64) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The ValidateCert status of an e-mail certificate: 1 valid; 3 a signature does not verify; 4
     * its chain ends at a certificate not trusted; 5 the chain can't be built; 6 not for e-mail
     * signing; 7 expired or not yet valid; 8 validity not nested in the issuer's; 9 wrong purpose;
     * 11 a CA certificate used as end entity; 12 an issuer that is no CA; 17 not a certificate.
     */
    private static int validate(X509Certificate certificate, List<X509Certificate> chain, List<X509Certificate> trusted) {
        if (certificate == null) {
            return 17;
        }
        if (certificate.getBasicConstraints() >= 0) {
            return 11;
        }
        boolean[] usage = certificate.getKeyUsage();
        if (usage != null && !usage[0] && !usage[1] && !usage[2]) {
            return 6;
        }
        try {
            List<String> purposes = certificate.getExtendedKeyUsage();
            if (purposes != null && !purposes.contains("1.3.6.1.5.5.7.3.4") && !purposes.contains("2.5.29.37.0")) {
                return 9;
            }
        } catch (java.security.cert.CertificateParsingException e) {
            return 17;
        }
        X509Certificate current = certificate;
        for (int depth = 0; depth < 10; depth++) {
            try {
                current.checkValidity();
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                return 7;
            }
            X509Certificate issuer = null;
            boolean anchor = false;
            for (X509Certificate ca : trusted) {
                if (ca.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    issuer = ca;
                    anchor = true;
                }
            }
            for (X509Certificate c : chain) {
                if (issuer == null && c != current && c.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    issuer = c;
                }
            }
            if (issuer == null) {
                return current.getSubjectX500Principal().equals(current.getIssuerX500Principal()) ? 4 : 5;
            }
            try {
                current.verify(issuer.getPublicKey());
            } catch (GeneralSecurityException e) {
                return 3;
            }
            if (issuer.getBasicConstraints() < 0) {
                return 12;
            }
            if (current.getNotBefore().before(issuer.getNotBefore()) || current.getNotAfter().after(issuer.getNotAfter())) {
                return 8;
            }
            if (anchor) {
                return 1;
            }
            current = issuer;
        }
        return 5;
    }
}
