package com.brivirix.hd3.domain.model;

import android.text.TextUtils;

/**
 * The HTTP proxy of a server's settings, given as "host:port".
 */
public final class ProxyInfo {

    /** No proxy. */
    public static final ProxyInfo NONE = new ProxyInfo(null, 0);

    private final String mHost;
    private final int mPort;

    private ProxyInfo(String host, int port) {
        mHost = host;
        mPort = port;
    }

    /** NONE when the text names no host and port. */
    public static ProxyInfo createProxy(String hostAndPort) {
        if (TextUtils.isEmpty(hostAndPort)) {
            return NONE;
        }
        // The last colon splits host from port, so "proxy:8080" gives proxy and 8080; a leading
        // colon leaves no host and gives NONE.
        int colon = hostAndPort.lastIndexOf(':');
        if (colon <= 0) {
            return NONE;
        }
        // A port that is not a number gives NONE instead of an exception.
        try {
            return new ProxyInfo(hostAndPort.substring(0, colon).trim(),
                    Integer.parseInt(hostAndPort.substring(colon + 1).trim()));
        } catch (NumberFormatException e) {
            return NONE;
        }
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }
}
