package com.brivirix.hd3.domain.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.brivirix.hd3.api.base.http.NxHttpClient;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.util.Properties;

/**
 * The network: the HTTP client of a server, and whether the device is connected.
 */
public class NetworkManager {

    /**
     * The service is looked up once, here; every connectivity check below asks it again, so each
     * result reflects the network at the time of the call.
     */
    private final ConnectivityManager mConnectivityManager;

    public NetworkManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A client for the server that the account's properties name (see NxHttpClient). */
    public IHttpClient createHttpClient(Properties properties) {
        return new NxHttpClient(properties);
    }

    public boolean getNetworkConnected() {
        NetworkCapabilities capabilities = capabilities();
        // INTERNET only means the network claims internet access, not that it was validated, so
        // this can be true while requests still fail.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public boolean getWifiConnected() {
        NetworkCapabilities capabilities = capabilities();
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private NetworkCapabilities capabilities() {
        // With no active network both calls yield null, which the two checks read as not
        // connected.
        return mConnectivityManager.getNetworkCapabilities(mConnectivityManager.getActiveNetwork());
    }
}
