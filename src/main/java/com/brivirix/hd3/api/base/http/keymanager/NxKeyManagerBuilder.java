package com.brivirix.hd3.api.base.http.keymanager;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.repository.CertificateKeyRepository;

import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Loads a client certificate of the application's key store (CertificateKeyRepository) into the
 * NxApplicationKeyManager, so that the HTTP client presents it to servers that ask for one.
 */
public final class NxKeyManagerBuilder {

    private static final String TAG = "NxKeyManagerBuilder";

    private NxKeyManagerBuilder() {
    }

    /**
     * Registers the key and chain of the alias.
     *
     * @throws CertificateException when the key store holds no key and chain for the alias
     */
    public static void create(CertificateKeyRepository repository, String alias) throws CertificateException {
        PrivateKey key = repository.getPrivateKey(alias);
        X509Certificate[] chain = repository.getCertificateChain(alias);
        // An empty chain is refused as well, since chain[0] is read for the log below.
        if (key == null || chain == null || chain.length == 0) {
            throw new CertificateException("no client certificate for alias " + alias);
        }
        // Replaces any earlier entry for the alias; key managers that already exist see the new
        // one.
        NxApplicationKeyManager.register(alias, key, chain);
        LogTimber.tag(TAG).i("client certificate %s loaded: %s", alias, chain[0].getSubjectX500Principal());
    }
}
