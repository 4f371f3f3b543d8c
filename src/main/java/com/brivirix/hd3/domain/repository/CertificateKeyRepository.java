package com.brivirix.hd3.domain.repository;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The application's own client certificates (for servers that ask for one), kept in memory by
 * alias: a private key with its certificate chain, the client's certificate first.
 */
public class CertificateKeyRepository {

    private final Map<String, PrivateKey> mKeys = new HashMap<>();
    /**
     * Both maps always hold the same aliases, since save writes both.
     */
    private final Map<String, X509Certificate[]> mChains = new HashMap<>();

    public CertificateKeyRepository() {
    }

    /** Stores a key and its chain under the alias, replacing what it held. */
    public synchronized void save(String alias, PrivateKey key, X509Certificate[] chain) {
        mKeys.put(alias, key);
        // The chain must not be null. The array is copied so later changes to the caller's array
        // don't reach the stored one; the certificates themselves are shared.
        mChains.put(alias, chain.clone());
    }

    /** The private key of the alias, or null. */
    public synchronized PrivateKey getPrivateKey(String alias) {
        return mKeys.get(alias);
    }

    /** The certificate chain of the alias, or null. */
    public synchronized X509Certificate[] getCertificateChain(String alias) {
        X509Certificate[] chain = mChains.get(alias);
        // A copy is handed out, so callers can't reorder the stored chain.
        return chain == null ? null : chain.clone();
    }
}
