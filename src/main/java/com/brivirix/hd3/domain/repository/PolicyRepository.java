package com.brivirix.hd3.domain.repository;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.model.ProvisionPolicy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The security policies the accounts are provisioned with, kept in memory by id; an account
 * names its policy row by its policyKey (0 for none). A policy's password mode is 0 for none, 1
 * for a simple and 2 for a strong (alphanumeric) password. In sandbox mode (the boolean
 * "sandbox_mode" of the shared preferences "hd3_repository") the application enforces the
 * policies itself, so the device's own state is not asked. A remote wipe deletes the mail data
 * kept on the device: the accounts, their folders, messages, policies and the attachment files
 * stored under the context's files ("attachments/&lt;account id&gt;").
 */
public class PolicyRepository {

    private static final String TAG = "PolicyRepository";

    private static final String PREF_SANDBOX_MODE = "sandbox_mode";

    private final Context mContext;
    private final AccountRepository mAccounts;
    private final MailboxRepository mMailboxes;
    /**
     * Guarded by this object's lock. Keys come from mNextId.
     */
    private final Map<Long, PolicyEntity> mRows = new HashMap<>();
    /**
     * Starts at 1 so that 0, an account's key for no policy, never names a row.
     */
    private long mNextId = 1;

    public PolicyRepository(Context context, AccountRepository accountRepository,
            MailboxRepository mailboxRepository) {
        mContext = context;
        mAccounts = accountRepository;
        mMailboxes = mailboxRepository;
    }

    /** A policy without any restriction. */
    public PolicyEntity createEmptyPolicy() {
        return new PolicyEntity();
    }

    /** The policy of a server that sets none: no restriction. */
    public PolicyEntity createNoPolicy() {
        PolicyEntity policy = createEmptyPolicy();
        policy.normalize();
        return policy;
    }

    /** The policy that a Provision reply set. */
    public PolicyEntity createEmptyPolicy(ProvisionPolicy provision) {
        PolicyEntity policy = createEmptyPolicy();
        switch (provision.getPasswordMode()) {
            case Simple:
                policy.setPasswordMode(1);
                break;
            case Strong:
                policy.setPasswordMode(2);
                break;
            // Any other mode, including none, maps to 0.
            default:
                policy.setPasswordMode(0);
                break;
        }
        policy.setPasswordMinLength(provision.getPasswordMinLength());
        policy.setPasswordMaxFails(provision.getPasswordMaxFails());
        policy.setPasswordExpirationDays(provision.getPasswordExpirationDays());
        policy.setPasswordHistory(provision.getPasswordHistory());
        policy.setPasswordComplexChars(provision.getPasswordComplexChars());
        policy.setAlphanumericDevicePasswordRequired(provision.getAlphanumericDevicePasswordRequired());
        policy.setPasswordRecoveryEnabled(provision.getPasswordRecoveryEnabled());
        policy.setMaxScreenLockTime(provision.getMaxScreenLockTime());
        policy.setRequireRemoteWipe(provision.getRequireRemoteWipe());
        policy.setRequireAccountOnlyRemoteWipe(provision.getRequireAccountOnlyRemoteWipe());
        policy.setRequireEncryption(provision.getRequireDeviceEncryption());
        policy.setRequireEncryptionExternal(provision.getRequireEncryptionExternal());
        policy.setRequireManualSyncWhenRoaming(provision.getRequireManualSyncWhenRoaming());
        policy.setDontAllowCamera(provision.getDontAllowCamera());
        policy.setDontAllowAttachments(provision.getDontAllowAttachments());
        policy.setDontAllowHtml(provision.getDontAllowHtml());
        policy.setDontAllowSimpleDevicePassword(provision.getDontAllowSimpleDevicePassword());
        policy.setDontAllowStorageCard(provision.getDontAllowStorageCard());
        policy.setDontAllowUnsignedApplications(provision.getDontAllowUnsignedApplications());
        policy.setDontAllowUnsignedInstallationPackages(provision.getDontAllowUnsignedInstallationPackages());
        policy.setDontAllowWiFi(provision.getDontAllowWiFi());
        policy.setDontAllowTextMessaging(provision.getDontAllowTextMessaging());
        policy.setDontAllowIrDA(provision.getDontAllowIrDA());
        policy.setDontAllowDesktopSync(provision.getDontAllowDesktopSync());
        policy.setDontAllowBrowser(provision.getDontAllowBrowser());
        policy.setDontAllowConsumerEmail(provision.getDontAllowConsumerEmail());
        policy.setDontAllowRemoteDesktop(provision.getDontAllowRemoteDesktop());
        policy.setDontAllowInternetSharing(provision.getDontAllowInternetSharing());
        policy.setDontAllowPop3Imap(provision.getDontAllowPop3Imap());
        policy.setMaxAttachmentSize(provision.getMaxAttachmentSize());
        policy.setMaxTextTruncationSize(provision.getMaxEmailBodyTruncationSize());
        policy.setMaxHtmlTruncationSize(provision.getMaxEmailHTMLBodyTruncationSize());
        policy.setMaxEmailLookback(provision.getMaxEmailAgeFilter());
        policy.setMaxCalendarLookback(provision.getMaxCalendarAgeFilter());
        policy.setAllowBluetooth(provision.getAllowBluetooth());
        policy.setRequireEncryptedSMIMEMessages(provision.getRequireEncryptedSMIMEMessages());
        policy.setRequireSignedSMIMEMessages(provision.getRequireSignedSMIMEMessages());
        policy.setAllowSMIMESoftCerts(provision.getAllowSMIMESoftCerts());
        policy.setAllowSMIMEEncryptionAlgorithmNegotiation(provision.getAllowSMIMEEncryptionAlgorithmNegotiation());
        policy.setRequireSignedSMIMEAlgorithm(provision.getRequireSignedSMIMEAlgorithm());
        policy.setRequireEncryptionSMIMEAlgorithm(provision.getRequireEncryptionSMIMEAlgorithm());
        return policy;
    }

    /**
     * The policy row of that id; when there is none, a policy without restriction stands in
     * for it (an account without policy has key 0).
     */
    public synchronized PolicyEntity restorePolicyWithIdProxy(long policyId) {
        PolicyEntity row = mRows.get(policyId);
        // Hands out a copy so a caller's changes never reach the stored row. Key 0 and removed
        // keys both get a fresh unrestricted policy.
        return row == null ? createNoPolicy() : Rows.copyOf(row);
    }

    /**
     * Stores the policy as the account's (over its current policy row, if any; null removes it)
     * and, when not null, the X-MS-PolicyKey the server acknowledged.
     */
    public synchronized void setAccountPolicy(Context context, long accountId, PolicyEntity policy,
            String securitySyncKey) {
        AccountEntity account = mAccounts.getAccount(accountId);
        // An unknown account stores nothing and uses up no id.
        if (account == null) {
            LogTimber.tag(TAG, accountId).w("no account to set a policy on");
            return;
        }
        long policyKey = account.getPolicyKey();
        if (policy == null) {
            // With key 0 nothing is removed, and the account keeps 0.
            mRows.remove(policyKey);
            policyKey = 0;
        } else {
            // An existing row is overwritten so the account keeps its key. Key 0 or a key whose
            // row is gone takes the next id, e.g. 1 for the first policy and 2 for the next.
            if (!mRows.containsKey(policyKey)) {
                policyKey = mNextId++;
            }
            // Stores a copy, so later changes to the caller's policy don't alter the row.
            mRows.put(policyKey, Rows.copyOf(policy));
        }
        mAccounts.updatePolicy(accountId, policyKey, securitySyncKey);
        LogTimber.tag(TAG, accountId).i("policy %d set%s", policyKey,
                securitySyncKey == null ? "" : " with a new policy key");
    }

    /**
     * Whether the device meets the policy now: a required password is set (a secure lock
     * screen) and required encryption is on. In sandbox mode the application enforces the policy,
     * so it is met.
     */
    public boolean isActive(Context context, PolicyEntity policy) {
        // A null policy counts as met. Sandbox mode skips the device checks below.
        if (policy == null || getSandboxMode()) {
            return true;
        }
        // Simple and strong modes are both met by any secure lock screen.
        if (policy.getPasswordMode() != 0) {
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguard == null || !keyguard.isDeviceSecure()) {
                LogTimber.tag(TAG).i("policy needs a device password");
                return false;
            }
        }
        if (policy.getRequireEncryption()) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Without the device policy service, encryption counts as unsupported, so a policy
            // requiring it is not met.
            int status = dpm == null ? DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED
                    : dpm.getStorageEncryptionStatus();
            // Encryption per user is accepted as well as whole-device encryption.
            if (status != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                    && status != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER) {
                LogTimber.tag(TAG).i("policy needs device encryption (status %d)", status);
                return false;
            }
        }
        return true;
    }

    /** Whether the application enforces the policies in its own sandbox. */
    public boolean getSandboxMode() {
        // Defaults to false, so the device state is checked unless the preference is set.
        return mContext.getSharedPreferences(AccountRepository.PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(PREF_SANDBOX_MODE, false);
    }

    /** Deletes the mail data of every account (the server asked to wipe the device). */
    public void remoteWipe(Context context) {
        LogTimber.tag(TAG).w("remote wipe of every account");
        for (Long accountId : mAccounts.getAccountIds()) {
            wipe(context, accountId);
        }
    }

    /** Deletes the mail data of the account (the server asked to wipe the account only). */
    public void accountOnlyRemoteWipe(Context context, long accountId) {
        LogTimber.tag(TAG, accountId).w("remote wipe of the account");
        wipe(context, accountId);
    }

    private void wipe(Context context, long accountId) {
        // Read before the account is deleted, because its policy key is lost with it.
        AccountEntity account = mAccounts.getAccount(accountId);
        if (account != null) {
            // Only the row map needs this object's lock. The mailbox, account and file deletions
            // run outside it.
            synchronized (this) {
                mRows.remove(account.getPolicyKey());
            }
        }
        mMailboxes.deleteAccountMailboxes(accountId);
        mAccounts.delete(accountId);
        // Runs even for an unknown account, so leftover attachment files under its id are still
        // removed.
        deleteFiles(new File(context.getFilesDir(), "attachments" + File.separator + accountId));
    }

    private static void deleteFiles(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children go first because a non-empty directory can't be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child);
            }
        }
        // The exists check keeps a path that was never there from being logged as a failed delete.
        if (file.exists() && !file.delete()) {
            LogTimber.tag(TAG).w("can't delete %s", file);
        }
    }
}
