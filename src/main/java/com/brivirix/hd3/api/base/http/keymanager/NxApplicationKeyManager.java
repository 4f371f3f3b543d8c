/*
 * Implements the client side of X509KeyManager over one static concurrent map shared by every
 * instance: register stores a key and chain by alias, and each instance offers only its own alias,
 * once registered. Key and chain lookups accept any registered alias; server aliases are never
 * offered.
 */
package com.brivirix.hd3.api.base.http.keymanager;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509KeyManager;

/**
 * The client certificates of the application, by alias, as NxKeyManagerBuilder loads them; a
 * key manager built for one alias presents that certificate to the servers that ask for one.
 */
public class NxApplicationKeyManager implements X509KeyManager {

    /**
     * Each value holds the private key at index 0 and the chain at index 1; registering an alias
     * again replaces its entry.
     */
    private static final Map<String, Object[]> sKeys = new ConcurrentHashMap<>();

    private final String mAlias;

    public NxApplicationKeyManager() {
        this(null);
    }

    public NxApplicationKeyManager(String alias) {
        mAlias = alias;
    }

    static void register(String alias, PrivateKey key, X509Certificate[] chain) {
        sKeys.put(alias, new Object[]{key, chain});
    }

    /** Whether a certificate of that alias has been loaded. */
    public boolean isValid(String alias) {
        return alias != null && sKeys.containsKey(alias);
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Null when the instance has no alias or its alias is not registered, so no client
        // certificate is offered.
        return isValid(mAlias) ? mAlias : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return isValid(mAlias) ? new String[]{mAlias} : null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // A null alias returns null directly, since ConcurrentHashMap rejects null keys.
        Object[] entry = alias == null ? null : sKeys.get(alias);
        return entry == null ? null : (X509Certificate[]) entry[1];
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        Object[] entry = alias == null ? null : sKeys.get(alias);
        return entry == null ? null : (PrivateKey) entry[0];
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }
}
