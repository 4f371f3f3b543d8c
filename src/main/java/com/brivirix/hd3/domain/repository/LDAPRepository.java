/*
 * Keeps one directory server per account in a map guarded by the object lock, and looks up
 * certificates through it. A lookup takes the account's server under the lock, then opens one JNDI
 * context outside it. Over that context it runs a subtree search on mail for each address not
 * already resolved, parses every returned userCertificate value as X.509, and keeps one per
 * address. Each kept certificate becomes an unsaved recipient carrying a PEM copy, its validity in
 * epoch milliseconds and its key usages.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.EasRecipientEntity;
import com.brivirix.hd3.domain.platform.cypher.SecureString;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The S/MIME certificates of recipients as the accounts' directory (LDAP) servers publish them
 * (userCertificate), looked up through the JDK's JNDI LDAP provider. Each account may have one
 * server: its URL (ldap://host:389 or ldaps://host:636), the base DN to search under and, for a
 * bound search, a DN and password (an anonymous search without).
 */
public class LDAPRepository {

    private static final String TAG = "LDAPRepository";

    /**
     * Both names are requested because a server may return the value under either; parse needs
     * byte arrays, which the binary option set in environment asks the provider for.
     */
    private static final String[] CERTIFICATE_ATTRIBUTES = {"userCertificate;binary", "userCertificate"};
    /**
     * Used for both the connect and the read timeout, as a string because the environment table
     * holds strings; 15000 ms is 15 seconds each.
     */
    private static final String TIMEOUT_MS = "15000";

    /** The directory server of an account. */
    private static final class Server {
        final String mUrl;
        final String mBaseDn;
        final String mBindDn;
        final SecureString mPassword;

        Server(String url, String baseDn, String bindDn, SecureString password) {
            mUrl = url;
            mBaseDn = baseDn;
            mBindDn = bindDn;
            mPassword = password;
        }
    }

    /**
     * Keyed by account id; put replaces, so an account never has more than one server.
     */
    private final Map<Long, Server> mServers = new HashMap<>();

    public LDAPRepository() {
    }

    /** Sets the account's directory server; a null URL removes it. */
    public synchronized void saveServer(long accountId, String url, String baseDn, String bindDn,
            SecureString password) {
        if (url == null) {
            mServers.remove(accountId);
        } else {
            // A null base DN is stored as the empty string, so search still gets a non-null name.
            mServers.put(accountId, new Server(url, baseDn == null ? "" : baseDn, bindDn, password));
        }
    }

    /**
     * Looks up the certificates of the addresses in the account's directory. For each address
     * that isn't in savedRecipients (keys in lower case) and has a certificate there, an unsaved
     * recipient is made from it (the one for encryption that is valid longest) and put into
     * savedRecipients too.
     *
     * @return the recipients found (empty when the account has no directory server)
     */
    public List<EasRecipientEntity> getRecipientInfoByEmailSearch(long accountId, List<String> emailAddresses,
            HashMap<String, EasRecipientEntity> savedRecipients) {
        List<EasRecipientEntity> found = new ArrayList<>();
        Server server;
        // The lock covers only the map read, so a slow directory never blocks saveServer; a server
        // saved meanwhile applies from the next lookup.
        synchronized (this) {
            server = mServers.get(accountId);
        }
        // Returns before any connection is made when there is nothing to look up.
        if (server == null || emailAddresses.isEmpty()) {
            return found;
        }
        DirContext directory = null;
        try {
            // Creating the context connects, and with a bind DN also binds; a NamingException here
            // skips every address.
            directory = new InitialDirContext(environment(server));
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(CERTIFICATE_ATTRIBUTES);
            for (String address : emailAddresses) {
                // Locale.ROOT keeps the lower-casing the same on any device locale, so keys match
                // the lower-case keys of savedRecipients.
                String key = address.toLowerCase(Locale.ROOT);
                // A repeated address whose earlier occurrence found a certificate is skipped too,
                // since that occurrence was put into savedRecipients.
                if (savedRecipients.containsKey(key)) {
                    continue;
                }
                X509Certificate certificate = search(directory, server, controls, address);
                if (certificate != null) {
                    EasRecipientEntity recipient = toRecipient(accountId, address, certificate);
                    found.add(recipient);
                    // The caller's map thus also receives these unsaved rows.
                    savedRecipients.put(key, recipient);
                }
            }
        } catch (NamingException e) {
            // A failure in connecting or in any one search ends the loop; recipients found before
            // it are still returned.
            LogTimber.tag(TAG, accountId).w("directory %s: %s", server.mUrl, e.toString());
        } finally {
            if (directory != null) {
                try {
                    directory.close();
                } catch (NamingException ignore) {
                    // the search is over
                }
            }
        }
        // For example "2 of 5" means three addresses were already known, had no certificate, or
        // were not reached.
        LogTimber.tag(TAG, accountId).d("%d of %d certificate(s) found in the directory",
                found.size(), emailAddresses.size());
        return found;
    }

    private static Hashtable<String, String> environment(Server server) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, server.mUrl);
        env.put("java.naming.ldap.attributes.binary", "userCertificate");
        env.put("com.sun.jndi.ldap.connect.timeout", TIMEOUT_MS);
        env.put("com.sun.jndi.ldap.read.timeout", TIMEOUT_MS);
        // Without a bind DN the search is anonymous and any password is ignored.
        if (server.mBindDn == null) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, server.mBindDn);
            // With a bind DN but no password, an empty string is passed as the credentials.
            env.put(Context.SECURITY_CREDENTIALS,
                    server.mPassword == null ? "" : server.mPassword.toInsecureString());
        }
        return env;
    }

    /** The certificate for encryption of the address that is valid longest, or null. */
    private static X509Certificate search(DirContext directory, Server server, SearchControls controls,
            String address) throws NamingException {
        X509Certificate best = null;
        boolean bestEncrypts = false;
        NamingEnumeration<SearchResult> results =
                directory.search(server.mBaseDn, "(mail={0})", new Object[]{address}, controls);
        try {
            while (results.hasMore()) {
                SearchResult result = results.next();
                for (String name : CERTIFICATE_ATTRIBUTES) {
                    Attribute attribute = result.getAttributes().get(name);
                    // A missing attribute is null, so the loop runs zero times for that name.
                    for (int i = 0; attribute != null && i < attribute.size(); i++) {
                        X509Certificate certificate = parse(attribute.get(i));
                        if (certificate == null) {
                            continue;
                        }
                        // X.509 KeyUsage bit 2: keyEncipherment (no KeyUsage: any use)
                        boolean encrypts = certificate.getKeyUsage() == null || certificate.getKeyUsage()[2];
                        // An encrypting certificate beats a non-encrypting one, and between two of
                        // the same kind the later notAfter wins. For example, encrypting A is kept
                        // over non-encrypting B even if B lasts longer; encrypting C, ending a
                        // year after A, then replaces A.
                        if (best == null || (encrypts && !bestEncrypts) || (encrypts == bestEncrypts
                                && certificate.getNotAfter().after(best.getNotAfter()))) {
                            best = certificate;
                            bestEncrypts = encrypts;
                        }
                    }
                }
            }
        } finally {
            // Runs even when hasMore or attribute access throws, so the search's resources are
            // released.
            results.close();
        }
        return best;
    }

    private static X509Certificate parse(Object value) {
        // A value that is not a byte array, such as a String, yields null and is skipped.
        if (!(value instanceof byte[])) {
            return null;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream((byte[]) value));
        } catch (CertificateException | ClassCastException e) {
            LogTimber.tag(TAG).w("unreadable certificate: %s", e.toString());
            return null;
        }
    }

    private static EasRecipientEntity toRecipient(long accountId, String address, X509Certificate certificate) {
        String pem;
        try {
            // MIME base64 wraps the DER bytes at 64 characters per line, joined by "\n", between
            // the PEM armour lines.
            pem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (java.security.cert.CertificateEncodingException e) {
            // This unchecked exception is not caught by the NamingException handler, so it ends
            // the whole lookup; the finally block still closes the context.
            throw new IllegalStateException(e);
        }
        EasRecipientEntity recipient = new EasRecipientEntity();
        recipient.setAccountKey(accountId);
        recipient.setEmailAddress(address);
        recipient.setCertificate(pem);
        // Both validity bounds are stored as epoch milliseconds.
        recipient.setValidFrom(certificate.getNotBefore().getTime());
        recipient.setValidTo(certificate.getNotAfter().getTime());
        recipient.setLastUpdate(System.currentTimeMillis());
        // Key usages are taken from the PEM text, the same data a stored row keeps.
        recipient.setKeyUsages(EasRecipientEntity.getKeyUsageFlagFromPemData(pem));
        return recipient;
    }
}
