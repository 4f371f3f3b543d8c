package com.brivirix.hd3.domain.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Which DNS server the DNS lookups ask: the one of the setting KEY_DNS_SERVER (in the shared
 * preferences PREFERENCES_NAME), given as "host", "host:port" or "[IPv6 address]:port"; with
 * no setting, the system's DNS servers.
 */
public class DNSManager {

    public static final String PREFERENCES_NAME = "dns_settings";
    public static final String KEY_DNS_SERVER = "dns_server";

    private final SharedPreferences mPreferences;

    public DNSManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The server to ask as "host" or "host:port" (an IPv6 address in brackets), or null for the
     * system's.
     */
    public String getDnsServer() {
        String server = mPreferences.getString(KEY_DNS_SERVER, null);
        // A setting that is only spaces counts as none.
        if (server == null || TextUtils.isEmpty(server.trim())) {
            return null;
        }
        server = server.trim();
        // a bare IPv6 address has several colons and no brackets
        if (!server.startsWith("[") && server.indexOf(':') != server.lastIndexOf(':')) {
            server = "[" + server + "]";
        }
        return server;
    }
}
