package com.brivirix.hd3.domain.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.brivirix.hd3.LogTimber;

/**
 * The Android permission checks of the jobs, and what they guard.
 */
public class PermissionManager {
    private static final String TAG = "PermissionManager";

    private final Context mContext;

    public PermissionManager(Context context) {
        mContext = context;
    }

    /**
     * The device's IMEI when the app may read the phone state and the device has a phone, else
     * "" (the platform refuses it to most apps since Android 10).
     */
    public String getPlatformDeviceId() {
        // Checked before getImei so the usual case without the permission returns "" without
        // calling the phone service.
        if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        TelephonyManager telephony = mContext.getSystemService(TelephonyManager.class);
        if (telephony == null) {
            return "";
        }
        try {
            String imei = telephony.getImei();
            // A missing IMEI also becomes "", so callers only ever test for an empty string, never
            // for null.
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            // The platform may refuse the IMEI even when the permission is granted; that is logged
            // and treated like having no id.
            LogTimber.tag(TAG).w("device id refused: %s", String.valueOf(e.getMessage()));
            return "";
        } catch (UnsupportedOperationException e) {
            // no phone on this device
            return "";
        }
    }
}
