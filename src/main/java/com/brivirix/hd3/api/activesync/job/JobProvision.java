package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.exception.NoSupportPolicyException;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandProvision;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseProvision;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.exception.ProvisionException;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.AccountOnlyRemoteWipeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.PoliciesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.PolicyElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.PolicyKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.PolicyTypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.ProvisionElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.RemoteWipeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.DeviceInformationElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.manager.PermissionManager;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.OptionResult;
import com.brivirix.hd3.domain.model.ProvisionPolicy;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.PolicyRepository;
import com.brivirix.hd3.domain.status.NxHTTP;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class JobProvision {
    private static final String TAG = "ProvisionJob";

    public static final String STATUS_CODE = "STATUS_CODE";
    public static final String POLICY_KEY = "POLICY_KEY";
    public static final String NO_POLICY = "NO_POLICY";

    private static final boolean DEBUG_POLICY = false;

    final private Context context;
    final private Properties properties;
    final private CommandNotifier notifier;
    final private FileManager fileManager;
    final private NetworkManager mNetworkManager;
    final private PermissionManager mPermissionManager;
    final private AccountRepository mAccountRepository;
    final private PolicyRepository mPolicyRepository;

    private String policyKey;
    private PolicyEntity policySet = null;
    private boolean remoteWipe = false;
    private boolean accountOnlyRemoteWipe = false;
    private String mRequiredAccountName;
    private boolean provisionPartial = false;
    private boolean mIsGoogleRemoteWipeRequested = false;
    private String mHostAddress = null;

    /**
     * Runs the provisioning exchange with the server and applies the resulting policy to the account.
     */
    public static boolean tryProvision(final Context context, final AccountEntity account,
                                       Properties auth, OptionResult optionBundle,
                                       final DomainFactory domainFactory
            ) throws Exceptions.RedirectException, EASResponseException {
        LogTimber.tag(TAG).v("tryProvision(%s)",
                account == null ? "-" : account.getEmailAddress());

        boolean ret = false;
        JobProvision provisionJob = new JobProvision(context, auth, domainFactory);

        try {
            final Bundle b = provisionJob.run();
            final int statusCode = b.getInt(STATUS_CODE);

            if (statusCode != 0) {
                LogTimber.tag(TAG).i("Provision Error: " + statusCode);

                if (statusCode == 65655) {
                    return false;
                }

                throw new EASResponseException("Provision Error", statusCode);
            }

            PolicyEntity ps;
            final ComplianceManager complianceManager = domainFactory.getComplianceManager();
            final PolicyRepository policyRepository = domainFactory.getPolicyRepository();
            final AccountRepository accountRepository = domainFactory.getAccountRepository();

            if (b.containsKey(NO_POLICY) && b.getBoolean(NO_POLICY)) {
                if (complianceManager.isPasswordPolicyRestricted()) {
                    ps =  policyRepository.createEmptyPolicy();

                    if (account.isCompliance() || complianceManager.isMasterEmail(account.getEmailAddress())
                            || accountRepository.isFirstAccount()) {
                        if (complianceManager.setupCompliancePolicy(ps)) {
                            policyRepository.setAccountPolicy(context, account.getId(), ps, null);
                        }
                    }
                }
                return true;
            }

            ps = provisionJob.getPolicySet();
            if (ps != null && accountRepository.isValidId(account.getId())) {
                if (!EASRequest.isValidPolicyKeyFormat(provisionJob.getPolicyKey())) {
                    LogTimber.tag(TAG).w("tryProvision. Invalid format of policy key: " + provisionJob.getPolicyKey());

                    Properties properties = provisionJob.getProperties(false);
                    Boolean useHexFormatDeviceId = null;
                    if (account != null && account.getId() != -1L &&
                            !account.getUsePlainQuery() && !account.getUseHexFormatDeviceId()) {
                        LogTimber.tag(TAG, account.getId()).i("tryProvision. change to Plain text query and hex format deviceId.");
                        useHexFormatDeviceId = true;
                        properties.setProperty("useHexFormatDeviceId", "T");
                        account.setUseHexFormatDeviceId(true);
                    }
                    boolean usePlainQuery = true;
                    account.setUsePlainQuery(usePlainQuery);
                    properties.setProperty("UsePlainQueryOnly", "T");

                    int count = accountRepository.updateAccount(account, useHexFormatDeviceId, usePlainQuery);
                    LogTimber.tag(TAG).i("account info updated: %d", count);
                }

                if (provisionJob.getRemoteWipe()) {
                    provisionJob.acknowledgeProvision();
                    policyRepository.remoteWipe(context);
                    LogTimber.tag(TAG).i("Provision 'RemoteWipe'");
                    return false;
                }

                if (provisionJob.getAccountOnlyRemoteWipe()) {
                    provisionJob.acknowledgeProvision();
                    policyRepository.accountOnlyRemoteWipe(context, account.getId());
                    LogTimber.tag(TAG).i("Provision 'AccountOnlyRemoteWipe'");
                    return false;
                }

                if (complianceManager.isPasswordPolicyRestricted()) {
                    if (complianceManager.getIgnoreExchangePolicy()) {
                        // Discard the server's policy
                        ps = policyRepository.createEmptyPolicy();
                    }

                    String emailAddress = complianceManager.getEmailAddress();
                    if (account.isCompliance() || TextUtils.equals(emailAddress, account.getEmailAddress())
                            || accountRepository.isFirstAccount()) {
                        complianceManager.setupCompliancePolicy(ps);

                    } else if (complianceManager.isPasscodePolicy()) {
                        if (ps.getPasswordMode() != 0) {
                            ps.setPasswordMode(0);
                            ps.normalize();
                        }
                    }
                }

                ps.setProtocolPoliciesUnsupported(null);
                policyRepository.setAccountPolicy(context, account.getId(), ps, null);

                if (!policyRepository.isActive(context, ps)) {
                    LogTimber.tag(TAG).i("isActive return false.");
                    return false;
                } else {
                    String policyKey = provisionJob.acknowledgeProvision();
                    if (policyKey != null) {
                        policyRepository.setAccountPolicy(context, account.getId(), ps, policyKey);
                        account.setSecuritySyncKey(policyKey);
                        return true;

                    } else {
                        LogTimber.tag(TAG).w("policy key is null. ignored !");
                        ret = true;
                    }
                }

            } else {
                return true;
            }

        } catch (Exceptions.RedirectException | EASResponseException e) {
            throw e;
        } catch (Exception e) {
            LogTimber.tag(TAG).w("OOPS! Provision RemoteException occurred.");
            return false;
        }

        LogTimber.tag(TAG).w("tryProvision unhandled case !");
        return ret;
    }

    public JobProvision(Context _context, CommandNotifier _notifier,
                        Properties _properties, String _policyKey,
                        DomainFactory domainFactory) {
        String user = _properties.getProperty("User", "unknown");
        String host = _properties.getProperty("Host", "unknown");
        this.mHostAddress = host;

        this.context = _context;
         this.properties = _properties;
         this.policyKey = _policyKey;
         this.notifier = EASCommandBase.prepareNotifier(_notifier);
        this.fileManager = domainFactory.getFileManager();
        this.mAccountRepository = domainFactory.getAccountRepository();
        this.mPolicyRepository = domainFactory.getPolicyRepository();
        this.mPermissionManager = domainFactory.getPermissionManager();
        this.mNetworkManager = domainFactory.getNetworkManager();

        mRequiredAccountName = user + "/" + host;
        LogTimber.tag(TAG).i("provision: %s", mRequiredAccountName);
    }

    public JobProvision(Context _context, Properties _properties, DomainFactory domainFactory) {
        this(_context, null, _properties, _properties.getProperty("X-MS-PolicyKey"), domainFactory);
    }

    private PolicyEntity generatePolicySet(ResponseProvision topElement,
            PolicyElement[] policyElements, boolean validateUnsupportedPolicy) {

        LogTimber.tag(TAG).v("generatePolicySet. %b", validateUnsupportedPolicy);

        PolicyElement p = policyElements[0];

        if (p.mPolicyKey != null) {
            final String policyKey = p.mPolicyKey.value();
            setPolicyKey(policyKey);
        }

        setRemoveWipe(topElement.isRemoteWipeRequested());
        setAccountOnlyRemoteWipe(topElement.isAccountOnlyRemoteWipeRequested());

        ProvisionPolicy policy = topElement.createPolicy();
        PolicyEntity tempPolicySet = mPolicyRepository.createEmptyPolicy(policy);
        tempPolicySet.normalize();

        if (validateUnsupportedPolicy) {
            setUnsupportedPolicyList(tempPolicySet);
        }

        LogTimber.tag(TAG).i("Unsupported policy: " + tempPolicySet.getProtocolPoliciesUnsupported());
        return tempPolicySet;
    }

    private PolicyEntity generateRemoteWipePolicySet(String policyKey) {
        LogTimber.tag(TAG).v("generateRemoteWipePolicySet. " + policyKey);

        if (policyKey != null) {
            setPolicyKey(policyKey);
        }

        setRemoveWipe(true);
        PolicyEntity tempPolicySet = mPolicyRepository.createNoPolicy();
        tempPolicySet.normalize();
        setUnsupportedPolicyList(tempPolicySet);

        LogTimber.tag(TAG).i("Unsupported policy: " + tempPolicySet.getProtocolPoliciesUnsupported());

        return tempPolicySet;
    }


    private void setUnsupportedPolicyList(PolicyEntity policySet) {
        ArrayList<String> unsupportedPolicies = new ArrayList<String>();
        boolean inSandboxMode = mPolicyRepository.getSandboxMode();

        LogTimber.tag(TAG).i("Sandbox policy mode ? " + inSandboxMode);

        // If the policy requires encryption and the device doesn't support it, mark it unsupported
        if (!inSandboxMode && policySet.getRequireEncryption() && !deviceSupportsEncryption()) {
            unsupportedPolicies.add("Require device encryption");
        }
        // SD card encryption is only reported in the log, never marked unsupported
        if (!inSandboxMode && policySet.getRequireEncryptionExternal()) {
            LogTimber.tag(TAG).i("Policy requires SD card encryption");
            if (!deviceSupportsEncryption() || hasRemovableStorage()) {
                LogTimber.tag(TAG).i("Device doesn't support SD card encryption.");
            } else {
                LogTimber.tag(TAG).i("Device supports SD card encryption");
            }
        }

        if (!unsupportedPolicies.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String str : unsupportedPolicies) {
                sb.append(str);
                sb.append('\u0001');
            }
            policySet.setProtocolPoliciesUnsupported(sb.toString());
        }
    }

    private boolean deviceSupportsEncryption() {
        // Encryption support is assumed
        return true;
    }

    /**
     * Removable storage is not checked; always reports none.
     */
    private boolean hasRemovableStorage() {
        return false;
    }

    public int canProvision(AccountEntity currentAccount, final boolean replyToServer)
            throws PolicyException, Exceptions.RedirectException, NoSupportPolicyException {

        LogTimber.tag(TAG).v("canProvision(%s, %b)",
                currentAccount == null ? "-" : currentAccount.getEmailAddress(),
                replyToServer);

        int result = 0;
        try {
            final PolicyElement[] responsePolicies = {
                    new PolicyElement(null,
                            PolicyTypeElement.WAP_PROVISIONING_SCHEMA,
                            null)
            };

            final PoliciesElement policies = new PoliciesElement(responsePolicies);
            final DeviceInformationElement deviceElement = getDeviceInfoForProvision();

            final ProvisionElement provisionElement = new ProvisionElement(
                    deviceElement,
                    policies, null);

            CommandProvision command = new CommandProvision(
                    mNetworkManager.createHttpClient(getProperties(false)), fileManager,
                    provisionElement);

            ResponseProvision topElement = null;
            try {
                topElement = command.sendCommand(notifier);
            } catch (Exceptions.RedirectException e) {
                throw e;
            } catch (Exception e) {
                command = new CommandProvision(
                        mNetworkManager.createHttpClient(getProperties(true)), fileManager,
                        provisionElement);
                topElement = command.sendCommand(notifier);
            }
            assert(topElement != null);
            if (topElement.getTopElement() != null) {
                final PolicyElement[] policyElements = topElement.getPolicy();
                if (policyElements != null && policyElements[0] != null) {
                    PolicyElement p = policyElements[0];
                    if (PolicyElement.StatusElement.NO_POLICY.equals(p.mStatus)) {
                        LogTimber.tag(TAG).i("no setting provision from the server");
                        PolicyEntity policy = mPolicyRepository.createNoPolicy();
                        throw new PolicyException(
                                "This account has a policy.", policy);
                    } else {
                        PolicyEntity policy = generatePolicySet(topElement, policyElements, false);

                        // Stage 2
                        if (!EASRequest.isValidPolicyKeyFormat(getPolicyKey())) {
                            LogTimber.tag(TAG).w("canProvision. Invalid format of policy key: " + getPolicyKey());
                            Boolean useHexFormatDeviceId = null;
                            boolean already = false;
                            if (currentAccount != null && currentAccount.getId() != -1L &&
                                    !currentAccount.getUsePlainQuery() && !currentAccount.getUseHexFormatDeviceId()) {
                                LogTimber.tag(TAG, currentAccount.getId()).i("canProvision. change to Plain text query and hex format deviceId.");
                                already = true;
                                currentAccount.setUseHexFormatDeviceId(true);
                                useHexFormatDeviceId = true;
                                getProperties(false).setProperty("useHexFormatDeviceId", "T");
                            }

                            Boolean usePlainQuery = null;
                            if (already) {
                                currentAccount.setUsePlainQuery(true);
                                usePlainQuery = true;
                            }

                            getProperties(false).setProperty("UsePlainQueryOnly", "T");

                            if (already) {
                                int count = mAccountRepository.updateAccount(currentAccount, useHexFormatDeviceId , usePlainQuery);
                                LogTimber.tag(TAG).i("account info updated: %d", count);
                            }
                        }

                        if (policy.getProtocolPoliciesUnsupported() != null) {
                            String policyKey = acknowledgePartialProvision();
                            if (policyKey == null) {
                                // The server denied the partial acknowledgement
                                throw new NoSupportPolicyException(
                                        "Partial Success request is denied", policy);
                            } else {
                                throw new PolicyException (
                                        "This account has a policy (Server accept partial policy).", policy);
                            }
                        } else {
                            if (replyToServer) {
                                acknowledgeProvision();
                            }

                            throw new PolicyException (
                                    "This account has a policy (all policy supported)", policy);
                        }
                    }
                } else {
                    final StatusElement se = topElement.getStatus();
                    int status = 0;
                    if (se != null) {
                        status = se.enumValue();
                    }
                    throw new EASResponseException("Null Provision policy.", status);
                }
            } else {
                throw new EASResponseException("Empty Provision response.");
            }

        } catch (final PolicyException e) {
            throw e;

        } catch (final EASResponseException e) {
            LogTimber.tag(TAG).wtf(e, "Exception occurred in Provision.\n");
            result = e.getStatusCode();
            if (result == 0) {
                result = EasCommonException.handleException(context, TAG, e);
            }
        } catch (final NoSupportPolicyException e) {
            throw e;
        } catch (final Exceptions.RedirectException e) {
            throw e;
        } catch (Exception e) {
            result = EasCommonException.handleException(context, TAG, e);
            LogTimber.tag(TAG).wtf(e, "Exception occurred in Provision.\n");

            if (e instanceof NxHttpResponseException) {
                String policyResponse = ((NxHttpResponseException)e).getHeaders();
                if (NxHTTP.isPasswordExpired(policyResponse)) {
                    LogTimber.tag(TAG).i("Password expired");
                    result = 65687;
                }
            }
        }
        return result;
    }

    public Bundle run() throws  Exceptions.RedirectException {
        LogTimber.tag(TAG).v("run()");

        Bundle b = new Bundle();
        int result = 0;

        try {
            final PolicyElement[] responsePolicies = {
                    new PolicyElement(null,
                            PolicyTypeElement.WAP_PROVISIONING_SCHEMA,
                            null)
            };

            final PoliciesElement policies = new PoliciesElement(responsePolicies);
            DeviceInformationElement deviceElement = getDeviceInfoForProvision();
            final ProvisionElement provisionElement = new ProvisionElement(
                    deviceElement,
                    policies, null);

            CommandProvision command = new CommandProvision(
                    mNetworkManager.createHttpClient(getProperties(false)), fileManager,
                    provisionElement);

            ResponseProvision topElement = null;
            try {
                topElement = command.sendCommand(notifier);
            } catch (Exception e) {
                command = new CommandProvision(
                        mNetworkManager.createHttpClient(getProperties(true)), fileManager,
                        provisionElement);
                topElement = command.sendCommand(notifier);
            }
            assert(topElement != null);
            if (topElement.getTopElement() == null) {
                throw new EASResponseException("Empty Provision response.");
            }

            final PolicyElement[] policyElements = topElement.getPolicy();
            if (policyElements == null || policyElements[0] == null) {
                StatusElement se = topElement.getStatus();
                int status = 0;
                if (se != null) {
                    status = se.enumValue();
                }

                if (isGmailRemoteWipe(mHostAddress, status)) {
                    mIsGoogleRemoteWipeRequested = true;
                } else {
                    throw new EASResponseException("Null Provision policy.", status);
                }
            }

            if (mIsGoogleRemoteWipeRequested) {
                policySet = generateRemoteWipePolicySet(getPolicyKey());

            } else {
                // Stage 1
                if (policyElements[0].mStatus != null && PolicyElement.StatusElement.NO_POLICY.equals(policyElements[0].mStatus)) {
                    if (!topElement.isRemoteWipeRequested() && !topElement.isAccountOnlyRemoteWipeRequested()) {
                        b.putInt(STATUS_CODE, 0);
                        b.putBoolean(NO_POLICY, true);
                        return b;
                    }
                }

                PolicyEntity policy = generatePolicySet(topElement, policyElements, true);
                policySet = policy;
            }

            provisionPartial = false;
            if (policySet.getProtocolPoliciesUnsupported() != null) {
                String policyKey = acknowledgePartialProvision();
                if (policyKey == null) {
                    // The server denied the partial acknowledgement
                    result = 65655;
                } else {
                    policySet.setProtocolPoliciesUnsupported(null);
                    provisionPartial = true;
                }
            }

            b.putInt(STATUS_CODE, result);
            return b;

        } catch (Exceptions.RedirectException e) {
            throw e;

        } catch (EASResponseException e) {
            result = e.getStatusCode();
            if (result == 0) {
                result = EasCommonException.handleException(context, TAG, e);
            }
        } catch (Exception e) {
            if (e != null) {
                e.printStackTrace();
            }
            result = EasCommonException.handleException(context, TAG, e);
        }

        b.putInt(STATUS_CODE, result);
        return b;
    }

    private void setRemoveWipe(boolean markRemoteWipeRequested) {
        if (markRemoteWipeRequested) {
            LogTimber.tag(TAG).w("!!! RemoteWipe requested !!!");
        }
        remoteWipe = markRemoteWipeRequested;
    }

    private void setAccountOnlyRemoteWipe(boolean markAccountOnlyRemoteWipeRequested) {
        if (markAccountOnlyRemoteWipeRequested) {
            LogTimber.tag(TAG).w("!!! RemoteWipe requested (AccountEntity only) !!!");
        }
        accountOnlyRemoteWipe = markAccountOnlyRemoteWipeRequested;
    }

    private int provisionFinalStep(PolicyKeyElement policyKeyElement, boolean partialSuccess,
                                   boolean remoteWipe, boolean accountOnlyRemoteWipe)
            throws EASClientException, EWSClientException, EASVersionException, IOException, ProvisionException, EASResponseException, ProvisionPolicyException {

        final PolicyElement[] responsePolicies;
        final PoliciesElement policies;
        if (policyKeyElement != null) {
            final String policyKey = policyKeyElement.value();
            setPolicyKey(policyKey);

            final PolicyElement.StatusElement status = partialSuccess
                    ? PolicyElement.StatusElement.PARTIAL_SUCCESS
                    : PolicyElement.StatusElement.SUCCESS;

            responsePolicies = new PolicyElement[] {
                    new PolicyElement(status,
                            PolicyTypeElement.WAP_PROVISIONING_SCHEMA,
                            policyKeyElement)
            };

            policies = new PoliciesElement(responsePolicies);
        } else {
            policies = null;
            setPolicyKey(null);
        }

        final ProvisionElement provisionElement;
        if (!remoteWipe && !accountOnlyRemoteWipe) {
            provisionElement = new ProvisionElement(policies);
        } else {
            RemoteWipeElement remoteWipeElement = null;
            AccountOnlyRemoteWipeElement accountOnlyRemoteWipeElement = null;
            if (remoteWipe) {
                remoteWipeElement = new RemoteWipeElement(
                        RemoteWipeElement.StatusElement.SUCCESS);
            }

            if (accountOnlyRemoteWipe) {
                accountOnlyRemoteWipeElement = new AccountOnlyRemoteWipeElement(
                        AccountOnlyRemoteWipeElement.StatusElement.SUCCESS);
            }
            provisionElement = new ProvisionElement(policies, remoteWipeElement, accountOnlyRemoteWipeElement);
        }

        CommandProvision command = new CommandProvision(
                mNetworkManager.createHttpClient(getProperties(false)), fileManager,
                provisionElement);

        ResponseProvision topElement = null;
        try {
            topElement = command.sendCommand();
        } catch (Exception e) {
            command = new CommandProvision(
                    mNetworkManager.createHttpClient(getProperties(true)), fileManager,
                    provisionElement);
            topElement = command.sendCommand();
        }

        assert topElement != null;
        if (remoteWipe) {
            // nothing will follow
            throw new ProvisionException("Remote Wipe requested...");
        }

        final PolicyElement[] policyElements = topElement.getPolicy();
        if (policyElements != null && policyElements[0] != null) {
            PolicyElement policy = policyElements[0];
            if (policy.mPolicyKey != null) {
                final String policyKey = policy.mPolicyKey.value();
                setPolicyKey(policyKey);
            } else {
                // The server may omit the policy key
                setPolicyKey(null);
            }
        } else {
            throw new EASResponseException("Null Provision policy.");
        }

        return 0;
    }

    private void setPolicyKey(String value) {
        policyKey = value;
    }

    public Properties getProperties(boolean useProxySetting) {
        properties.setProperty("UseProxy", useProxySetting ? "T" : "F");
        return properties;
    }

    public String getPolicyKey() {
        return policyKey;
    }

    public PolicyEntity getPolicySet() {
        return policySet;
    }

    public boolean getRemoteWipe() {
        return remoteWipe;
    }

    public boolean getAccountOnlyRemoteWipe() {
        return accountOnlyRemoteWipe;
    }

    public String acknowledgePartialProvision() {
        return acknowledgeProvisionImpl(true);
    }

    public String acknowledgeProvision() {
        if (!provisionPartial) {
            return acknowledgeProvisionImpl(false);
        } else {
            LogTimber.tag(TAG).d("acknowledgeProvision(partial) ; policyKey=" + policyKey);
            return policyKey;
        }
    }

    private String acknowledgeProvisionImpl(boolean partial) {
        int result = 0;
        try {
            result = provisionFinalStep(PolicyKeyElement.createInstance(getPolicyKey()), partial, getRemoteWipe(), getAccountOnlyRemoteWipe());
        } catch (Exception e) {
            result = EasCommonException.handleException(context, TAG, e);
        }

        if (result != 0) {
            return null;
        } else {
            return getPolicyKey();
        }
    }

    private static void appendPolicy(StringBuilder out, String name, int value) {
        out.append(name).append(":")
           .append(value).append(" ");
    }

    private static String getPolicyDebugInfo(PolicyEntity pl) {
        StringBuilder sb = new StringBuilder("[");

        if (pl == null) {
            sb.append("NONE");

        } else {
            appendPolicy(sb, "PasswordMode", pl.getPasswordMode());
            appendPolicy(sb, "PasswordMinLength", pl.getPasswordMinLength());
            appendPolicy(sb, "PasswordMaxFails", pl.getPasswordMaxFails());
            appendPolicy(sb, "PasswordExpirationDays", pl.getPasswordExpirationDays());
            appendPolicy(sb, "PasswordHistory", pl.getPasswordHistory());
            appendPolicy(sb, "AlphanumericDevicePasswordRequired", pl.getAlphanumericDevicePasswordRequired() ? 1 : 0);
            appendPolicy(sb, "PasswordComplexChars", pl.getPasswordComplexChars());
            appendPolicy(sb, "PasswordRecoveryEnabled", pl.getPasswordRecoveryEnabled() ? 1 : 0);
            appendPolicy(sb, "MaxScreenLockTime", pl.getMaxScreenLockTime());
            appendPolicy(sb, "RequireRemoteWipe", pl.getRequireRemoteWipe() ? 1 : 0);
            appendPolicy(sb, "RequireAccountOnlyRemoteWipe", pl.getRequireAccountOnlyRemoteWipe() ? 1 : 0);
            appendPolicy(sb, "RequireEncryption", pl.getRequireEncryption() ? 1 : 0);
            appendPolicy(sb, "RequireEncryptionExternal", pl.getRequireEncryptionExternal() ? 1 : 0);
            appendPolicy(sb, "RequireManualSyncWhenRoaming", pl.getRequireManualSyncWhenRoaming() ? 1 : 0);
            appendPolicy(sb, "DontAllowCamera", pl.getDontAllowCamera() ? 1 : 0);
            appendPolicy(sb, "DontAllowAttachments", pl.getDontAllowAttachments() ? 1 : 0);
            appendPolicy(sb, "DontAllowHtml", pl.getDontAllowHtml() ? 1 : 0);
            appendPolicy(sb, "MaxAttachmentSize", pl.getMaxAttachmentSize());
            appendPolicy(sb, "MaxTextTruncationSize", pl.getMaxTextTruncationSize());
            appendPolicy(sb, "MaxHtmlTruncationSize", pl.getMaxHtmlTruncationSize());
            appendPolicy(sb, "MaxEmailLookback", pl.getMaxEmailLookback());
            appendPolicy(sb, "MaxCalendarLookback", pl.getMaxCalendarLookback());
            appendPolicy(sb, "AllowBluetooth", pl.getAllowBluetooth());
            appendPolicy(sb, "DontAllowSimpleDevicePassword", pl.getDontAllowSimpleDevicePassword() ? 1 : 0);
            appendPolicy(sb, "DontAllowStorageCard", pl.getDontAllowStorageCard() ? 1 : 0);
            appendPolicy(sb, "DontAllowUnsignedApplications", pl.getDontAllowUnsignedApplications() ? 1 : 0);
            appendPolicy(sb, "DontAllowWiFi", pl.getDontAllowWiFi() ? 1 : 0);
            appendPolicy(sb, "DontAllowTextMessaging", pl.getDontAllowTextMessaging() ? 1 : 0);
            appendPolicy(sb, "DontAllowIrDA", pl.getDontAllowIrDA() ? 1 : 0);
            appendPolicy(sb, "DontAllowDesktopSync", pl.getDontAllowDesktopSync() ? 1 : 0);
            appendPolicy(sb, "DontAllowBrowser", pl.getDontAllowBrowser() ? 1 : 0);
            appendPolicy(sb, "DontAllowConsumerEmail", pl.getDontAllowConsumerEmail() ? 1 : 0);
            appendPolicy(sb, "DontAllowRemoteDesktop", pl.getDontAllowRemoteDesktop() ? 1 : 0);
            appendPolicy(sb, "DontAllowPop3Imap", pl.getDontAllowPop3Imap() ? 1 : 0);
            appendPolicy(sb, "DontAllowInternetSharing", pl.getDontAllowInternetSharing() ? 1 : 0);
            appendPolicy(sb, "RequireEncryptedSMIMEMessages", pl.getRequireEncryptedSMIMEMessages() ? 1 : 0);
            appendPolicy(sb, "AllowSMIMESoftCerts", pl.getAllowSMIMESoftCerts() ? 1 : 0);
            appendPolicy(sb, "AllowSMIMEEncryptionAlgorithmNegotiation", pl.getAllowSMIMEEncryptionAlgorithmNegotiation());
            appendPolicy(sb, "RequireSignedSMIMEMessages", pl.getRequireSignedSMIMEMessages() ? 1 : 0);
            appendPolicy(sb, "RequireSignedSMIMEAlgorithm", pl.getRequireSignedSMIMEAlgorithm());
            appendPolicy(sb, "RequireEncryptionSMIMEAlgorithm", pl.getRequireEncryptionSMIMEAlgorithm());
            appendPolicy(sb, "DontAllowUnsignedInstallationPackages", pl.getDontAllowUnsignedInstallationPackages() ? 1 : 0);
            sb.append("UnapprovedInRomApplicationList:[" + pl.getUnapprovedInRomApplicationList() + "] ");
            sb.append("ApprovedInRomApplicationList:[" + pl.getApprovedInRomApplicationList() + "]");
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * A Google host answering with provision status 2 or 3 is treated as a remote wipe request.
     */
    private static boolean isGmailRemoteWipe(String hostAddress, int code) {
        if (ServerType.isGoogleHost(hostAddress)) {
            if (code == 2 || code == 3) {
                LogTimber.tag(TAG).v("Gmail RemoteWipe requested: " + code);
                return true;
            }
        }

        return false;
    }

    private DeviceInformationElement getDeviceInfoForProvision() {
        DeviceInformationElement deviceElement = null;

        String protocolVersion = this.properties.getProperty("MS-ASProtocolVersion", "12.1");
        try {
            // Device information is only sent for protocol 14.1 and later
            final EASVersion version = EASVersion.getInstance(protocolVersion);
            if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
                deviceElement = JobDeviceSettings
                        .makeDeviceInformation(context, mPermissionManager, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceElement;
    }
}
