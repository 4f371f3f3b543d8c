package com.brivirix.hd3.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The accounts, kept in memory by id, with their extras (lists of values by key, such as
 * GeneralKey.EXTRA_DATA) and their receive host auths (in the HostAuthRepository). Rows are
 * handed out and stored as copies; a new row gets the next id when it is saved. The settings that
 * belong to no account live in the context's shared preferences "hd3_repository": the boolean
 * "high_priority_push" (short heartbeats for push) and the generated "default_device_id".
 */
public class AccountRepository {

    private static final String TAG = "AccountRepository";

    static final String PREFERENCES = "hd3_repository";
    private static final String PREF_HIGH_PRIORITY_PUSH = "high_priority_push";
    private static final String PREF_DEFAULT_DEVICE_ID = "default_device_id";

    /** The extra key under which updateFolderSyncStatus keeps the last folder sync status. */
    private static final String EXT_FOLDER_SYNC_STATUS = "FOLDER_SYNC_STATUS";

    /** Microsoft Graph: the signed-in user's OneDrive, which exists only where OneDrive is offered. */
    private static final String GRAPH_DRIVE_URL = "https://graph.microsoft.com/v1.0/me/drive";
    private static final int GRAPH_TIMEOUT_MS = 15000;

    private final Context mContext;
    private final HostAuthRepository mHostAuths;
    private final Map<Long, AccountEntity> mRows = new HashMap<>();
    private final Map<Long, Map<String, List<String>>> mExtras = new HashMap<>();
    /**
     * Ids start at 1, because an id of 0 or less means the account is not saved.
     */
    private long mNextId = 1;

    public AccountRepository(Context context, HostAuthRepository hostAuthRepository) {
        mContext = context;
        mHostAuths = hostAuthRepository;
    }

    /** An unsaved account (id -1) with the default values. */
    public AccountEntity createEmptyAccount() {
        return new AccountEntity();
    }

    /**
     * Inserts the account (giving it the next id when it has none) or replaces the stored row of
     * its id.
     */
    public synchronized void save(AccountEntity account) {
        if (account.getId() <= 0) {
            account.setId(mNextId);
        }
        // Also covers an id the caller set itself. Saving id 7 makes the next new id at least 8,
        // so no later insert takes it.
        mNextId = Math.max(mNextId, account.getId() + 1);
        // A copy is stored, so later changes to the caller's entity reach the store only by saving
        // again.
        mRows.put(account.getId(), Rows.copyOf(account));
    }

    /** The account of that id, or null. */
    public synchronized AccountEntity getAccount(long accountId) {
        AccountEntity row = mRows.get(accountId);
        return row == null ? null : Rows.copyOf(row);
    }

    /** The account of that email address (compared without case), or null. */
    public synchronized AccountEntity getAccount(String emailAddress) {
        if (TextUtils.isEmpty(emailAddress)) {
            return null;
        }
        for (AccountEntity row : mRows.values()) {
            // A row without an address never matches. When two rows share an address, which one is
            // returned follows the HashMap order, which is undefined.
            if (emailAddress.equalsIgnoreCase(row.getEmailAddress())) {
                return Rows.copyOf(row);
            }
        }
        return null;
    }

    /** Whether an account of that id is stored. */
    public synchronized boolean isValidId(long accountId) {
        return mRows.containsKey(accountId);
    }

    /** Whether no other account is stored than (at most) the one being set up. */
    public synchronized boolean isFirstAccount() {
        // The account being set up counts only if it is already saved.
        return mRows.size() <= 1;
    }

    /** The stored flags of the account; 0 when there is no such account. */
    public synchronized int getAccountFlags(long accountId) {
        AccountEntity row = mRows.get(accountId);
        return row == null ? 0 : row.getFlags();
    }

    /** The account's X-MS-PolicyKey, or null. */
    public synchronized String getSecurityKey(long accountId) {
        AccountEntity row = mRows.get(accountId);
        return row == null ? null : row.getSecuritySyncKey();
    }

    /** The values the account keeps under that extra key, or null when it keeps none. */
    public synchronized List<String> getAccountExt(long accountId, String key) {
        Map<String, List<String>> extras = mExtras.get(accountId);
        List<String> values = extras == null ? null : extras.get(key);
        // A copy, so the caller cannot change the stored values.
        return values == null ? null : new ArrayList<>(values);
    }

    /** Replaces the values the account keeps under that extra key; null removes them. */
    public synchronized void setAccountExt(long accountId, String key, List<String> values) {
        Map<String, List<String>> extras = mExtras.get(accountId);
        if (values == null) {
            if (extras != null) {
                // The account's extras map stays, even when empty.
                extras.remove(key);
            }
            return;
        }
        if (extras == null) {
            extras = new HashMap<>();
            mExtras.put(accountId, extras);
        }
        extras.put(key, new ArrayList<>(values));
    }

    /**
     * Writes what the OPTIONS request found (EasOperation.setProtocolInformation) onto the stored
     * account; false when there is no such account.
     */
    public synchronized boolean updateAccount(long accountId, int flags, int extraFlags,
            int syncInterval, String serverType, String deviceId, String protocolVersion) {
        AccountEntity row = mRows.get(accountId);
        if (row == null) {
            return false;
        }
        // Changes the stored row only. Copies handed out earlier keep their old values.
        row.setFlags(flags);
        row.setExtraFlags(extraFlags);
        row.setSyncInterval(syncInterval);
        row.setServerType(serverType);
        row.setDeviceId(deviceId);
        row.setProtocolVersion(protocolVersion);
        return true;
    }

    /**
     * Writes the query style and device id format onto the stored account; a null value keeps
     * the stored one.
     *
     * @return the number of rows updated (0 or 1)
     */
    public synchronized int updateAccount(AccountEntity account, Boolean useHexFormatDeviceId,
            Boolean usePlainQuery) {
        AccountEntity row = mRows.get(account.getId());
        if (row == null) {
            return 0;
        }
        if (useHexFormatDeviceId != null) {
            row.setUseHexFormatDeviceId(useHexFormatDeviceId);
        }
        if (usePlainQuery != null) {
            row.setUsePlainQuery(usePlainQuery);
        }
        return 1;
    }

    /** Sets the extra flags of the account, on the given entity and on the stored row. */
    public synchronized void updateExtraFlags(AccountEntity account, int extraFlags) {
        account.setExtraFlags(extraFlags);
        AccountEntity row = mRows.get(account.getId());
        if (row != null) {
            row.setExtraFlags(extraFlags);
        }
    }

    public synchronized void updateDeviceId(long accountId, String deviceId) {
        AccountEntity row = mRows.get(accountId);
        if (row != null) {
            row.setDeviceId(deviceId);
        }
    }

    /** Stores the heartbeat (seconds) of the account's pings. */
    public synchronized void updatePingDuration(long accountId, long pingDuration) {
        AccountEntity row = mRows.get(accountId);
        if (row != null) {
            row.setPingDuration(pingDuration);
        }
    }

    /** Stores the most folders a Ping of the account may carry. */
    public synchronized void updateMaxPingFolder(long accountId, int maxPingFolder) {
        AccountEntity row = mRows.get(accountId);
        if (row != null) {
            row.setMaxPingFolder(maxPingFolder);
        }
    }

    /** Sets the folder hierarchy sync key, on the given entity and on the stored row. */
    public synchronized void updateSyncKey(AccountEntity account, String syncKey) {
        account.setSyncKey(syncKey);
        AccountEntity row = mRows.get(account.getId());
        if (row != null) {
            row.setSyncKey(syncKey);
        }
    }

    /**
     * Stores the outcome of a folder hierarchy change: the new sync key and, when not null, the
     * status, which is kept as the account's extra "FOLDER_SYNC_STATUS".
     */
    public synchronized void updateFolderSyncStatus(AccountEntity account, String syncKey,
            Integer folderSyncStatus) {
        updateSyncKey(account, syncKey);
        // Kept only for a stored account, as a one-element list of the decimal status; for
        // example, 1 is stored as ["1"].
        if (folderSyncStatus != null && mRows.containsKey(account.getId())) {
            List<String> values = new ArrayList<>();
            values.add(String.valueOf(folderSyncStatus));
            setAccountExt(account.getId(), EXT_FOLDER_SYNC_STATUS, values);
        }
    }

    /**
     * Moves the account to another server address (a redirection): the address of its receive
     * host auth changes. An account without a stored host auth has no address to change.
     */
    public void updateHostAddress(AccountEntity account, String address) {
        // Not synchronized on this repository; the change is made wholly in the
        // HostAuthRepository.
        if (!mHostAuths.updateAddress(account.getHostAuthKeyRecv(), address)) {
            LogTimber.tag(TAG, account.getId()).w("no host auth %d to move to %s",
                    account.getHostAuthKeyRecv(), address);
        }
    }

    /**
     * The account's receive host auth. When it has none yet, an empty one is created and saved,
     * and the account (the given entity, and the stored row if any) is linked to it.
     */
    public synchronized HostAuthEntity getOrCreateHostAuthRecv(AccountEntity account) {
        HostAuthEntity hostAuth = mHostAuths.getHostAuthWithId(account.getHostAuthKeyRecv());
        if (hostAuth != null) {
            return hostAuth;
        }
        hostAuth = mHostAuths.createEmptyHostAuth();
        // Saved first, so it has an id to link the account to.
        mHostAuths.save(hostAuth);
        account.setHostAuthKeyRecv(hostAuth.getId());
        AccountEntity row = mRows.get(account.getId());
        if (row != null) {
            row.setHostAuthKeyRecv(hostAuth.getId());
        }
        return hostAuth;
    }

    /**
     * Whether the account's Microsoft 365 tenant offers OneDrive, asked of Microsoft Graph with
     * the account's OAuth token: true when the user has a drive, false when Graph says there is
     * none (or none allowed), null when it can't be told (no OAuth token, expired token, no
     * network).
     */
    public Boolean checkOneDriveSupport(AccountEntity account) {
        HostAuthEntity hostAuth = account == null ? null
                : mHostAuths.getHostAuthWithId(account.getHostAuthKeyRecv());
        // extra2 holds the OAuth token that is sent as the bearer. Without one, nothing can be
        // asked.
        if (hostAuth == null || !hostAuth.isOAuthType() || TextUtils.isEmpty(hostAuth.getExtra2())) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(GRAPH_DRIVE_URL).openConnection();
            connection.setConnectTimeout(GRAPH_TIMEOUT_MS);
            connection.setReadTimeout(GRAPH_TIMEOUT_MS);
            // The token's text is taken out only here, where it is sent.
            connection.setRequestProperty("Authorization",
                    "Bearer " + hostAuth.getExtra2().toInsecureString());
            connection.setRequestProperty("Accept", "application/json");
            // With no network this throws, which gives null below.
            int code = connection.getResponseCode();
            LogTimber.tag(TAG, account.getId()).i("OneDrive check: HTTP %d", code);
            if (code == HttpURLConnection.HTTP_OK) {
                return true;
            }
            // Any other code, such as 401 for an expired token, gives null rather than false.
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_FORBIDDEN) {
                return false;
            }
            return null;
        } catch (IOException e) {
            LogTimber.tag(TAG, account.getId()).w("OneDrive check failed: %s", e.toString());
            return null;
        } finally {
            if (connection != null) {
                // The connection is released whether the check succeeded, failed or threw.
                connection.disconnect();
            }
        }
    }

    /**
     * The device id of this installation for accounts that have none: generated once (32 hex
     * digits) and kept in the shared preferences.
     */
    public synchronized String getDefaultDeviceId() {
        SharedPreferences preferences = preferences();
        String deviceId = preferences.getString(PREF_DEFAULT_DEVICE_ID, null);
        // An empty stored value is replaced as if none were stored.
        if (TextUtils.isEmpty(deviceId)) {
            // Dashes are removed, leaving 32 lowercase hex digits.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            // apply() updates the in-memory preferences at once, so the next call sees this id
            // before the disk write ends. Synchronization keeps two threads from generating two
            // ids.
            preferences.edit().putString(PREF_DEFAULT_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /** Whether push is to use short heartbeats (the user's "high_priority_push" setting). */
    public boolean isHighPriorityPush() {
        return preferences().getBoolean(PREF_HIGH_PRIORITY_PUSH, false);
    }

    /** Links the account to its stored policy row and, when not null, its X-MS-PolicyKey. */
    synchronized void updatePolicy(long accountId, long policyKey, String securitySyncKey) {
        AccountEntity row = mRows.get(accountId);
        if (row == null) {
            return;
        }
        row.setPolicyKey(policyKey);
        // A null key keeps the stored X-MS-PolicyKey.
        if (securitySyncKey != null) {
            row.setSecuritySyncKey(securitySyncKey);
        }
    }

    synchronized List<Long> getAccountIds() {
        return new ArrayList<>(mRows.keySet());
    }

    /** Removes the account with its extras and its receive host auth. */
    synchronized void delete(long accountId) {
        AccountEntity row = mRows.remove(accountId);
        // Extras are dropped even when no row is stored.
        mExtras.remove(accountId);
        if (row != null) {
            // The receive host auth goes with its account.
            mHostAuths.delete(row.getHostAuthKeyRecv());
        }
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
