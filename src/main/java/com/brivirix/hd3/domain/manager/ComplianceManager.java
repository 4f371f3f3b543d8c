package com.brivirix.hd3.domain.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.model.ComplianceResult;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.nfm.NFMVeritas;

import java.util.HashSet;
import java.util.Set;

/**
 * The enterprise compliance configuration of the installation, kept in the context's
 * SharedPreferences "compliance". An empty file is a plain installation: no restriction, and
 * redirection and device id changes allowed. Any value in it installs a configuration, of which
 * a missing setting grants nothing. The keys: master_email, device_id (String);
 * plain_text_query, allow_url_redirection, allow_change_device_id, password_policy_restricted,
 * ignore_exchange_policy, passcode_policy, in_app_encryption (boolean); veritas_flags (int);
 * attachment_max_size_mb (long); modern_auth_servers (String set); and the password policy:
 * password_mode, password_min_length, password_max_fails, password_expiration_days,
 * password_history, password_complex_chars, max_screen_lock_time (int),
 * alphanumeric_password_required, dont_allow_simple_password (boolean). The configuration covers
 * the master e-mail's account and the accounts marked as compliance accounts.
 */
public class ComplianceManager {
    private static final String TAG = "ComplianceManager";

    private static final String PREFERENCES_NAME = "compliance";

    private final SharedPreferences mPreferences;
    private final AccountRepository mAccountRepository;
    private final HostAuthRepository mHostAuthRepository;

    public ComplianceManager(Context context, AccountRepository accountRepository,
            HostAuthRepository hostAuthRepository) {
        // MODE_PRIVATE: only this app can read the file.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mAccountRepository = accountRepository;
        mHostAuthRepository = hostAuthRepository;
    }

    /**
     * Read again on every call, so each public method works on one fresh snapshot and sees changes
     * written since the previous call.
     */
    private ComplianceSettings settings() {
        return ComplianceSettings.read(mPreferences);
    }

    /** Whether a compliance configuration is installed (the enterprise features are on). */
    public boolean getSupportRestriction() {
        return settings() != null;
    }

    public boolean canURLRedirection() {
        ComplianceSettings settings = settings();
        // A plain installation allows redirection; an installed configuration allows it only when
        // its setting says so.
        return settings == null || settings.canURLRedirection();
    }

    public boolean getCanChangeDeviceId() {
        ComplianceSettings settings = settings();
        return settings == null || settings.getCanChangeDeviceId();
    }

    public boolean isPasswordPolicyRestricted() {
        ComplianceSettings settings = settings();
        // The restrictions from here on are off on a plain installation and follow the
        // configuration otherwise.
        return settings != null && settings.isPasswordPolicyRestricted();
    }

    public boolean getIgnoreExchangePolicy() {
        ComplianceSettings settings = settings();
        return settings != null && settings.getIgnoreExchangePolicy();
    }

    public boolean isPasscodePolicy() {
        ComplianceSettings settings = settings();
        return settings != null && settings.isPasscodePolicy();
    }

    public boolean needInAppEncryption() {
        ComplianceSettings settings = settings();
        return settings != null && settings.needInAppEncryption();
    }

    /** The master e-mail of the configuration, or null. */
    public String getEmailAddress() {
        ComplianceSettings settings = settings();
        return settings == null ? null : settings.getEmailAddress();
    }

    public boolean isMasterEmail(String emailAddress) {
        return isMasterEmail(settings(), emailAddress);
    }

    /**
     * Case-insensitive match. An empty address, or a configuration without a master e-mail, never
     * matches.
     */
    private static boolean isMasterEmail(ComplianceSettings settings, String emailAddress) {
        return settings != null && !TextUtils.isEmpty(emailAddress)
                && emailAddress.equalsIgnoreCase(settings.getEmailAddress());
    }

    /**
     * An account is covered when it is marked as a compliance account or its address is the master
     * e-mail. Null settings or a null account cover nothing.
     */
    private static boolean covers(ComplianceSettings settings, AccountEntity account) {
        return settings != null && account != null
                && (account.isCompliance() || isMasterEmail(settings, account.getEmailAddress()));
    }

    /**
     * Writes the configuration's password policy onto policy.
     * @return whether the configuration imposes a password policy (and policy now carries it)
     */
    public boolean setupCompliancePolicy(PolicyEntity policy) {
        ComplianceSettings settings = settings();
        // The policy is left untouched when the configuration sets no password restriction.
        if (settings == null || !settings.isPasswordPolicyRestricted()) {
            return false;
        }
        settings.applyPasswordPolicy(policy);
        LogTimber.tag(TAG).i("compliance password policy applied, mode %d", policy.getPasswordMode());
        return true;
    }

    /**
     * What the configuration decides for the account of emailAddress (account is its stored row,
     * or null while it is set up): for a covered account the settings and the device id they
     * assign, for another one only the query style. Null on a plain installation.
     */
    public ComplianceResult doCompliance(AccountEntity account, String emailAddress, HostAuthEntity hostAuth) {
        ComplianceSettings settings = settings();
        if (settings == null) {
            return null;
        }
        // Either the stored row or the address being set up may qualify, so an account not yet
        // saved is still covered through its address.
        boolean covered = covers(settings, account) || isMasterEmail(settings, emailAddress);
        LogTimber.tag(TAG).i("doCompliance(%s, %s): covered %b", emailAddress,
                hostAuth == null ? "-" : hostAuth.getAddress(), covered);
        return result(settings, covered);
    }

    /** As doCompliance, for an account set up without an e-mail address. */
    public ComplianceResult doGuestCompliance(AccountEntity account) {
        ComplianceSettings settings = settings();
        if (settings == null) {
            return null;
        }
        boolean covered = covers(settings, account);
        LogTimber.tag(TAG).i("doGuestCompliance: covered %b", covered);
        return result(settings, covered);
    }

    /**
     * The query style applies to every account; the settings and the device id apply only to
     * covered ones.
     */
    private static ComplianceResult result(ComplianceSettings settings, boolean covered) {
        if (covered) {
            return new ComplianceResult(settings, settings.getDeviceId(), settings.getTextPlainParams());
        }
        return new ComplianceResult(null, null, settings.getTextPlainParams());
    }

    /** The Enterprise Vault settings of the account; flags 0 for an account not covered. */
    public NFMVeritas getVeritas(AccountEntity account) {
        ComplianceSettings settings = settings();
        // settings may be null here; covers is then false, so settings is never dereferenced.
        return new NFMVeritas(covers(settings, account) ? settings.getVeritasFlags() : 0);
    }

    /** The largest attachment, in megabytes, the account of emailAddress may download; 0 for no limit. */
    public long getUserDownloadableAttachmentsMaxSize(String emailAddress) {
        ComplianceSettings settings = settings();
        // 0 means no limit, which also holds for an empty address.
        if (settings == null || TextUtils.isEmpty(emailAddress)) {
            return 0;
        }
        // The master address qualifies without a stored account. Otherwise the account stored for
        // the address must be covered, and the repository is asked only after the cheaper check
        // fails.
        if (isMasterEmail(settings, emailAddress)
                || covers(settings, mAccountRepository.getAccount(emailAddress))) {
            return settings.getUserDownloadableAttachmentsMaxSize();
        }
        return 0;
    }

    /**
     * After the account's server moved (ServerMigrationChecker type 2, serverInfo the new
     * address), enforces modern authentication on the new server too when the configuration
     * enforces it on the account's current one. Types 0 and 1 name no new server.
     * @return whether the configuration changed
     */
    public boolean updateModernAuthenticationEnforcedServerIfNeed(AccountEntity account, int type, String serverInfo) {
        ComplianceSettings settings = settings();
        // Only type 2 names a new server.
        if (settings == null || account == null || type != 2 || TextUtils.isEmpty(serverInfo)) {
            return false;
        }
        HostAuthEntity hostAuth = mHostAuthRepository.getHostAuthWithId(account.getHostAuthKeyRecv());
        String currentServer = hostAuth == null ? null : hostAuth.getAddress();
        Set<String> servers = settings.getModernAuthenticationEnforcedServers();
        // No change unless the current server is enforced and the new one is not already; both
        // checks ignore case.
        if (!containsIgnoreCase(servers, currentServer) || containsIgnoreCase(servers, serverInfo)) {
            return false;
        }
        // Copied because the settings' set is unmodifiable; it also gives SharedPreferences a new
        // set instead of the one it handed out.
        Set<String> updated = new HashSet<>(servers);
        updated.add(serverInfo);
        // apply() writes to disk in the background, but the next settings() call already sees the
        // new set in memory.
        mPreferences.edit().putStringSet(ComplianceSettings.KEY_MODERN_AUTH_SERVERS, updated).apply();
        LogTimber.tag(TAG, account.getId()).i("modern authentication enforced on %s (moved from %s)",
                serverInfo, currentServer);
        return true;
    }

    private static boolean containsIgnoreCase(Set<String> servers, String server) {
        // An unknown current server, or an empty new one, counts as absent.
        if (TextUtils.isEmpty(server)) {
            return false;
        }
        for (String s : servers) {
            if (server.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }
}
