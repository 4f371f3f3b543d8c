/*
 * Reads every compliance key from the SharedPreferences once, in the constructor, into final
 * fields, so an instance is a snapshot: ComplianceManager calls read again for each question and
 * sees edits made since. Flags and numbers fall back to false, 0 or an empty set when their key is
 * absent. The plain-text query flag and the password settings are kept as null when absent, so
 * applyPasswordPolicy can tell a missing setting from a stored false or zero. read returns null
 * only for a preferences file with no entries at all.
 */
package com.brivirix.hd3.domain.manager;

import android.content.SharedPreferences;

import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.restriction.ICompliance;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The compliance settings read from the installation's compliance preferences (see
 * ComplianceManager for the keys), as they were when read. A setting that is missing grants
 * nothing: redirection and device id changes are not allowed, no restriction of its own is set.
 */
final class ComplianceSettings implements ICompliance {

    private static final String KEY_MASTER_EMAIL = "master_email";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_PLAIN_TEXT_QUERY = "plain_text_query";
    private static final String KEY_ALLOW_URL_REDIRECTION = "allow_url_redirection";
    private static final String KEY_ALLOW_CHANGE_DEVICE_ID = "allow_change_device_id";
    private static final String KEY_PASSWORD_POLICY_RESTRICTED = "password_policy_restricted";
    private static final String KEY_IGNORE_EXCHANGE_POLICY = "ignore_exchange_policy";
    private static final String KEY_PASSCODE_POLICY = "passcode_policy";
    private static final String KEY_IN_APP_ENCRYPTION = "in_app_encryption";
    private static final String KEY_VERITAS_FLAGS = "veritas_flags";
    private static final String KEY_ATTACHMENT_MAX_SIZE_MB = "attachment_max_size_mb";
    /**
     * Package-private because ComplianceManager writes this key back when it adds a server to the
     * enforced set.
     */
    static final String KEY_MODERN_AUTH_SERVERS = "modern_auth_servers";

    private static final String KEY_PASSWORD_MODE = "password_mode";
    private static final String KEY_PASSWORD_MIN_LENGTH = "password_min_length";
    private static final String KEY_PASSWORD_MAX_FAILS = "password_max_fails";
    private static final String KEY_PASSWORD_EXPIRATION_DAYS = "password_expiration_days";
    private static final String KEY_PASSWORD_HISTORY = "password_history";
    private static final String KEY_PASSWORD_COMPLEX_CHARS = "password_complex_chars";
    private static final String KEY_MAX_SCREEN_LOCK_TIME = "max_screen_lock_time";
    private static final String KEY_ALPHANUMERIC_PASSWORD = "alphanumeric_password_required";
    private static final String KEY_NO_SIMPLE_PASSWORD = "dont_allow_simple_password";

    private final String mEmailAddress;
    private final String mDeviceId;
    /**
     * Boxed: null means the key is absent, and ComplianceManager hands this value to
     * ComplianceResult as it is.
     */
    private final Boolean mTextPlainParams;
    private final boolean mUrlRedirection;
    private final boolean mCanChangeDeviceId;
    private final boolean mPasswordPolicyRestricted;
    private final boolean mIgnoreExchangePolicy;
    private final boolean mPasscodePolicy;
    private final boolean mInAppEncryption;
    private final int mVeritasFlags;
    private final long mAttachmentMaxSize;
    private final Set<String> mModernAuthServers;

    /**
     * Boxed, like the two Booleans below, so that null marks a password setting absent from the
     * preferences; applyPasswordPolicy then keeps the policy's own value.
     */
    private final Integer mPasswordMode;
    private final Integer mPasswordMinLength;
    private final Integer mPasswordMaxFails;
    private final Integer mPasswordExpirationDays;
    private final Integer mPasswordHistory;
    private final Integer mPasswordComplexChars;
    private final Integer mMaxScreenLockTime;
    private final Boolean mAlphanumericPassword;
    private final Boolean mNoSimplePassword;

    /**
     * Private, so instances come only through read, which has already rejected an empty file.
     */
    private ComplianceSettings(SharedPreferences prefs) {
        mEmailAddress = prefs.getString(KEY_MASTER_EMAIL, null);
        mDeviceId = prefs.getString(KEY_DEVICE_ID, null);
        mTextPlainParams = optBoolean(prefs, KEY_PLAIN_TEXT_QUERY);
        mUrlRedirection = prefs.getBoolean(KEY_ALLOW_URL_REDIRECTION, false);
        mCanChangeDeviceId = prefs.getBoolean(KEY_ALLOW_CHANGE_DEVICE_ID, false);
        mPasswordPolicyRestricted = prefs.getBoolean(KEY_PASSWORD_POLICY_RESTRICTED, false);
        mIgnoreExchangePolicy = prefs.getBoolean(KEY_IGNORE_EXCHANGE_POLICY, false);
        mPasscodePolicy = prefs.getBoolean(KEY_PASSCODE_POLICY, false);
        mInAppEncryption = prefs.getBoolean(KEY_IN_APP_ENCRYPTION, false);
        // 0 when missing, which is also the flags value getVeritas uses for an account the
        // configuration does not cover.
        mVeritasFlags = prefs.getInt(KEY_VERITAS_FLAGS, 0);
        // 0 when missing, which ComplianceManager reports as no limit.
        mAttachmentMaxSize = prefs.getLong(KEY_ATTACHMENT_MAX_SIZE_MB, 0L);
        // Copied into a new set and wrapped unmodifiable, so the snapshot does not follow later
        // edits and callers cannot change it; ComplianceManager builds its own copy before adding
        // a server.
        mModernAuthServers = Collections.unmodifiableSet(
                new HashSet<>(prefs.getStringSet(KEY_MODERN_AUTH_SERVERS, Collections.emptySet())));

        mPasswordMode = optInt(prefs, KEY_PASSWORD_MODE);
        mPasswordMinLength = optInt(prefs, KEY_PASSWORD_MIN_LENGTH);
        mPasswordMaxFails = optInt(prefs, KEY_PASSWORD_MAX_FAILS);
        mPasswordExpirationDays = optInt(prefs, KEY_PASSWORD_EXPIRATION_DAYS);
        mPasswordHistory = optInt(prefs, KEY_PASSWORD_HISTORY);
        mPasswordComplexChars = optInt(prefs, KEY_PASSWORD_COMPLEX_CHARS);
        mMaxScreenLockTime = optInt(prefs, KEY_MAX_SCREEN_LOCK_TIME);
        mAlphanumericPassword = optBoolean(prefs, KEY_ALPHANUMERIC_PASSWORD);
        mNoSimplePassword = optBoolean(prefs, KEY_NO_SIMPLE_PASSWORD);
    }

    /** The settings the preferences hold, or null when they hold none (a plain installation). */
    static ComplianceSettings read(SharedPreferences prefs) {
        // Any entry counts, including a key this class never reads, so such a file still yields
        // settings in which every missing value grants nothing.
        if (prefs.getAll().isEmpty()) {
            return null;
        }
        return new ComplianceSettings(prefs);
    }

    /**
     * contains is checked first because getInt alone cannot tell a stored 0 from its default: a
     * stored password_min_length of 0 gives 0, a missing one gives null. A key stored with another
     * type makes getInt throw ClassCastException.
     */
    private static Integer optInt(SharedPreferences prefs, String key) {
        return prefs.contains(key) ? prefs.getInt(key, 0) : null;
    }

    /**
     * As optInt: a stored false gives false, a missing key gives null.
     */
    private static Boolean optBoolean(SharedPreferences prefs, String key) {
        return prefs.contains(key) ? prefs.getBoolean(key, false) : null;
    }

    @Override
    public String getEmailAddress() {
        return mEmailAddress;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public Boolean getTextPlainParams() {
        // Null when plain_text_query is not in the preferences.
        return mTextPlainParams;
    }

    @Override
    public boolean canURLRedirection() {
        // False when the key is missing, whereas ComplianceManager answers true when no
        // configuration is installed at all.
        return mUrlRedirection;
    }

    @Override
    public boolean getCanChangeDeviceId() {
        return mCanChangeDeviceId;
    }

    @Override
    public boolean isPasswordPolicyRestricted() {
        return mPasswordPolicyRestricted;
    }

    @Override
    public boolean getIgnoreExchangePolicy() {
        return mIgnoreExchangePolicy;
    }

    @Override
    public boolean isPasscodePolicy() {
        return mPasscodePolicy;
    }

    @Override
    public boolean needInAppEncryption() {
        return mInAppEncryption;
    }

    @Override
    public int getVeritasFlags() {
        return mVeritasFlags;
    }

    @Override
    public long getUserDownloadableAttachmentsMaxSize() {
        return mAttachmentMaxSize;
    }

    @Override
    public Set<String> getModernAuthenticationEnforcedServers() {
        // The unmodifiable snapshot taken at construction, possibly empty, never null.
        return mModernAuthServers;
    }

    /** Each password setting present in the preferences replaces the policy's; the others stay. */
    @Override
    public void applyPasswordPolicy(PolicyEntity policy) {
        // Each setter runs only for a present setting. For example, with only password_mode and
        // password_min_length stored, just those two fields of the policy change and the rest keep
        // the values the policy already had.
        if (mPasswordMode != null) {
            policy.setPasswordMode(mPasswordMode);
        }
        if (mPasswordMinLength != null) {
            policy.setPasswordMinLength(mPasswordMinLength);
        }
        if (mPasswordMaxFails != null) {
            policy.setPasswordMaxFails(mPasswordMaxFails);
        }
        if (mPasswordExpirationDays != null) {
            policy.setPasswordExpirationDays(mPasswordExpirationDays);
        }
        if (mPasswordHistory != null) {
            policy.setPasswordHistory(mPasswordHistory);
        }
        if (mPasswordComplexChars != null) {
            policy.setPasswordComplexChars(mPasswordComplexChars);
        }
        if (mMaxScreenLockTime != null) {
            policy.setMaxScreenLockTime(mMaxScreenLockTime);
        }
        if (mAlphanumericPassword != null) {
            policy.setAlphanumericDevicePasswordRequired(mAlphanumericPassword);
        }
        if (mNoSimplePassword != null) {
            policy.setDontAllowSimpleDevicePassword(mNoSimplePassword);
        }
        // Runs after the setters on every call, including when no password setting is present and
        // no setter ran.
        policy.normalize();
    }
}
