package com.brivirix.hd3.domain.repository;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.HostAuthEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * The host auths (server, port, credentials) of the accounts, kept in memory by id. Rows are
 * handed out and stored as copies; a new row gets the next id when it is saved.
 */
public class HostAuthRepository {

    private static final String TAG = "HostAuthRepository";

    /** MS-ASHTTP: a DeviceId is at most 32 characters, letters and digits only. */
    private static final int MAX_DEVICE_ID_LENGTH = 32;

    private final Map<Long, HostAuthEntity> mRows = new HashMap<>();
    private long mNextId = 1;

    public HostAuthRepository() {
    }

    /** An unsaved host auth (id -1) with the default values. */
    public HostAuthEntity createEmptyHostAuth() {
        return new HostAuthEntity();
    }

    /** The host auth of that id, or null when there is none. */
    public synchronized HostAuthEntity getHostAuthWithId(long id) {
        HostAuthEntity row = mRows.get(id);
        return row == null ? null : Rows.copyOf(row);
    }

    /**
     * Inserts the host auth (giving it the next id when it has none) or replaces the stored row
     * of its id.
     */
    public synchronized void save(HostAuthEntity hostAuth) {
        if (hostAuth.getId() <= 0) {
            hostAuth.setId(mNextId);
        }
        mNextId = Math.max(mNextId, hostAuth.getId() + 1);
        mRows.put(hostAuth.getId(), Rows.copyOf(hostAuth));
    }

    /**
     * The device id to present to the server of this host auth: the id given while the account
     * is set up (tempDeviceId), else the platform's device id made fit for the DeviceId
     * parameter (letters and digits, at most 32). Null when neither gives one.
     */
    public String getDeviceId(HostAuthEntity auth, String androidDeviceId) {
        // A tempDeviceId is returned as it is, without filtering or shortening.
        if (auth != null && !TextUtils.isEmpty(auth.getTempDeviceId())) {
            return auth.getTempDeviceId();
        }
        if (androidDeviceId == null) {
            return null;
        }
        StringBuilder id = new StringBuilder(MAX_DEVICE_ID_LENGTH);
        // The loop stops after 32 kept characters, not 32 read. A 36-character UUID with its four
        // hyphens gives its 32 hex digits.
        for (int i = 0; i < androidDeviceId.length() && id.length() < MAX_DEVICE_ID_LENGTH; i++) {
            char c = androidDeviceId.charAt(i);
            // Only ASCII letters and digits are kept; accented or other non-ASCII letters are
            // dropped.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                id.append(c);
            }
        }
        // An empty input, or one with no letter or digit, gives null. This case is logged.
        if (id.length() == 0) {
            LogTimber.tag(TAG).w("no usable device id in '%s'", androidDeviceId);
            return null;
        }
        return id.toString();
    }

    /** Sets the server address of a stored host auth; false when there is no such row. */
    synchronized boolean updateAddress(long id, String address) {
        HostAuthEntity row = mRows.get(id);
        if (row == null) {
            return false;
        }
        // The stored row is changed directly; copies handed out earlier keep the old address.
        row.setAddress(address);
        return true;
    }

    synchronized void delete(long id) {
        mRows.remove(id);
    }
}
