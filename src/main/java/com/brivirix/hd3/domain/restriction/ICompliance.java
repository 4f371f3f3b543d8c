package com.brivirix.hd3.domain.restriction;

import com.brivirix.hd3.domain.entity.PolicyEntity;

import java.util.Set;

/**
 * The enterprise compliance settings in force on the installation: what they allow, the account
 * they are made for (the master e-mail), the device id they assign and the password policy they
 * impose. What the settings don't grant is not allowed.
 */
public interface ICompliance {

    /** The address of the account the settings are made for (the master e-mail), or null. */
    String getEmailAddress();

    /** The device id the settings assign to their accounts, or null for the usual one. */
    String getDeviceId();

    /** Whether requests must carry their query as plain text, or null when the settings don't say. */
    Boolean getTextPlainParams();

    /** Whether the client may follow a server's redirection to another address. */
    boolean canURLRedirection();

    /** Whether an account's device id may be replaced by a newly chosen one. */
    boolean getCanChangeDeviceId();

    /** Whether the settings impose their own password policy (see applyPasswordPolicy). */
    boolean isPasswordPolicyRestricted();

    /** Whether the policy the Exchange server sets is discarded for the settings' own. */
    boolean getIgnoreExchangePolicy();

    /** Whether the app's own passcode replaces the device password the server asks for. */
    boolean isPasscodePolicy();

    /** Whether downloaded attachments are kept encrypted inside the app. */
    boolean needInAppEncryption();

    /** The message flags of an Enterprise Vault shortcut, 0 when none. */
    int getVeritasFlags();

    /** The largest attachment, in megabytes, a user may download; 0 for no limit. */
    long getUserDownloadableAttachmentsMaxSize();

    /** The servers (host addresses) on which modern authentication is enforced. */
    Set<String> getModernAuthenticationEnforcedServers();

    /** Writes the password settings of the settings' password policy onto policy. */
    void applyPasswordPolicy(PolicyEntity policy);
}
