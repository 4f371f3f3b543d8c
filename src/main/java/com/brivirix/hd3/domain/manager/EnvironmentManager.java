package com.brivirix.hd3.domain.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.brivirix.hd3.domain.model.ServerType;

/**
 * What the platform the app runs on offers: the key chain, the external storage, and the app's
 * identity for the User-Agent a new account is given.
 */
public class EnvironmentManager {

    private final Context mContext;
    private final UserAgentManager mUserAgentManager;

    public EnvironmentManager(Context context, UserAgentManager userAgentManager) {
        mContext = context;
        mUserAgentManager = userAgentManager;
    }

    /**
     * Whether client certificates can be taken from the platform's KeyChain: it came with
     * Android 4.0 (API 14), and its private keys can't be used on Android 4.1 (API 16).
     */
    public boolean isSupportKeyChainAPI() {
        // Only API 16 is excluded: 14, 15 and 17 onwards return true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN;
    }

    /** Whether the external storage, where downloads are saved, is mounted for writing. */
    public boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The User-Agent for a new account on a server of this type (ServerType.getType()): the
     * default one, followed on genuine Exchange (which lists each device's agent for its
     * administrators) by the app's own product token, package name and version.
     */
    public String rebuildForSpecificServerUserAgent(String serverType) {
        String userAgent = mUserAgentManager.getDefaultUserAgent();
        // Any other server type gets the default User-Agent unchanged.
        if (!ServerType.isGenuineExchange(serverType)) {
            return userAgent;
        }
        String product = mContext.getPackageName();
        try {
            String version = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
            if (!TextUtils.isEmpty(version)) {
                // A space separates product tokens in a User-Agent, so a version "2.1 beta"
                // becomes "2.1_beta", giving "<default> <package>/2.1_beta".
                product = product + "/" + version.replace(' ', '_');
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the product token goes without a version
        }
        return userAgent + " " + product;
    }
}
