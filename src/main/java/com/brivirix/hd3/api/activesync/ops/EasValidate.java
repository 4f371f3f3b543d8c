/*
 * Checks whether an ActiveSync host configuration can reach and use its server, and reduces the
 * outcome to a code stored in a ValidateResult. validate() first calls doOptions(), which collects
 * compliance data and a device id and then runs an OPTIONS job. When that succeeds, validate()
 * chooses the plain-text-query mode and the user agent. It then runs either getServerPolicy()
 * (provisioning) or checkValidateFolderHierarchy() (a FolderSync probe), and for three fixed hosts
 * it also runs getUserInformation(). writeResultCode() turns the internal code into the output
 * code. Redirects rewrite mHostAuth's address for every later request, and writeResultCode() reads
 * mPolicy and mPrimaryEmailAddress, so it must run after validate() has set them.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.mail.common.base.Strings;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.exception.NoSupportPolicyException;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.job.JobOption;
import com.brivirix.hd3.api.activesync.job.JobProvision;
import com.brivirix.hd3.api.activesync.protocol.command.CommandFolderSync;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.http.keymanager.NxApplicationKeyManager;
import com.brivirix.hd3.api.base.http.keymanager.NxKeyManagerBuilder;
import com.brivirix.hd3.api.base.ops.SettingOperation;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;
import com.brivirix.hd3.domain.entity.schema.NxConnectedAccountPackedString;
import com.brivirix.hd3.domain.exception.MessagingException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.EnvironmentManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.model.ComplianceResult;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.OptionResult;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.model.ValidateResult;
import com.brivirix.hd3.domain.platform.cypher.SecureString;
import com.brivirix.hd3.domain.repository.CertificateKeyRepository;
import com.brivirix.hd3.domain.status.EasGlobalError;
import com.brivirix.hd3.domain.status.NxHTTP;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.util.Properties;

/**
 * Host auth, account, compliance manager, repositories, domain factory and command alarm used
 * below are not declared here, so they are inherited from EasOperation.
 */
public class EasValidate extends EasOperation {

    /**
     * Policy taken from getServerPolicy() during validate(), or cleared when the server reports no
     * provisioning support. writeResultCode() reads it for codes 65634 and 65635.
     */
    private PolicyEntity mPolicy;
    /**
     * Set only when the user-information request runs. writeResultCode() copies it into every
     * bundle, so otherwise the bundle gets whatever this field already holds, which is null on a
     * new instance.
     */
    private String mPrimaryEmailAddress;
    private CertificateKeyRepository mCertificateKeyRepository;
    private EnvironmentManager mEnvironmentManager;
    private NetworkManager mNetworkManager;
    private FileManager mFileManager;

    /**
     * Kept for the jobs, the settings operation and exception handling that are created later in
     * this class.
     */
    private Context mContext;

    /**
     * Each constructor first lets the superclass set up host auth, account and domain factory, and
     * then calls init(), which depends on mDomainFactory already being set.
     */
    public EasValidate(Context context, HostAuthEntity auth, CommandAlarm commandAlarm, final DomainFactory domainFactory) {
        super(auth, commandAlarm, domainFactory);
        init(context);
    }

    public EasValidate(Context context, AccountEntity acct, CommandAlarm commandAlarm, final DomainFactory domainFactory){
        super(acct, commandAlarm, domainFactory);
        init(context);
    }

    /**
     * Builds from an existing operation plus an account. Which state is carried over is decided by
     * the superclass constructor.
     */
    public EasValidate(Context context, EasOperation op, AccountEntity account, final DomainFactory domainFactory) {
        super(op, account, domainFactory);
        init(context);
    }

    /**
     * Pulls the collaborators from the factory once, so the methods below never fetch them again.
     */
    private void init(Context context) {
        mCertificateKeyRepository = mDomainFactory.getCertificateKeyRepository();
        mEnvironmentManager = mDomainFactory.getEnvManager();
        mNetworkManager = mDomainFactory.getNetworkManager();
        mFileManager = mDomainFactory.getFileManager();
        mContext = context;
    }

    /**
     * Determine if the email address & password passed in the hostauth are valid for access to the
     * Exchange server
     * @param accountId account config id (if no exist set to -1)
     * @return an OptionResult that includes a status code and protocol version. The status code may be
     *   0 (no error) or a specific error code
     */
    public OptionResult doOptions(long accountId) {
        // Starts empty and is returned on every path. Its status comes either from the job's own
        // result or from one of the catch blocks.
        OptionResult result = new OptionResult();
        ComplianceResult complianceBundle = null;

        // Applies only when the KeyChain API is unavailable and a client certificate alias is set.
        // If the application key manager rejects the alias, 65569 is returned before any
        // connection is attempted.
        if(!mEnvironmentManager.isSupportKeyChainAPI() && false == TextUtils.isEmpty(mHostAuth.getClientCertAlias())) {
            if(!new NxApplicationKeyManager().isValid(mHostAuth.getClientCertAlias())) {
                LogTimber.tag("EasOperation").e("Client Certificate not supported on Android 4.1.1");
                result.setStatusCode(65569);
                return result;
            }
        }

        try {
            // A CertificateException thrown here skips everything below and ends in the catch that
            // sets 65569.
            setConnectionParameters(mHostAuth.getClientCertAlias());

            // Handle the ComplianceManager settings and get a device ID
            String tmpDeviceId = null;
            String accountEmailAddress = null;

            // Runs only when restrictions are supported. A stored account lends its device id to
            // mAccount. If the id is -1 or no account is found, the host auth's temporary email
            // address becomes the address used for compliance.
            if (mComplianceManager.getSupportRestriction()) {
                if (accountId != -1) {
                    AccountEntity acct = mAccountRepository.getAccount(accountId);
                    if (acct != null) {
                        mAccount.setDeviceId(mAccountRepository.getAccount(accountId).getDeviceId());
                    } else if (!TextUtils.isEmpty(mHostAuth.getTempEmailAddress())) {
                        accountEmailAddress = mHostAuth.getTempEmailAddress();
                    }
                } else if (!TextUtils.isEmpty(mHostAuth.getTempEmailAddress())) {
                    accountEmailAddress = mHostAuth.getTempEmailAddress();
                }
            }

            // The account is looked up again whether or not restrictions are on, because the
            // address fallback and the compliance calls need it.
            AccountEntity acct = null;
            if (accountId != -1) {
                acct = mAccountRepository.getAccount(accountId);
            }

            // Fallback order is the restriction address, then the stored account's address, then
            // mAccount's address.
            if (TextUtils.isEmpty(accountEmailAddress)) {
                accountEmailAddress = (acct == null) ? mAccount.getEmailAddress() : acct.getEmailAddress();
            }

            // A non-empty address runs account compliance. An empty one takes the guest path with
            // whatever account was found, possibly null.
            if (!TextUtils.isEmpty(accountEmailAddress)) {
                complianceBundle = mComplianceManager.doCompliance(acct, accountEmailAddress, mHostAuth);
            }
            // Guest
            else {
                complianceBundle = mComplianceManager.doGuestCompliance(acct);
            }

            // Device id priority is the compliance result, then the host auth's temporary id, then
            // the repository-derived id. For example, a compliance id of null and a temporary id
            // of "abc" give "abc".
            if (complianceBundle != null) {
                tmpDeviceId = complianceBundle.getDeviceId();
            }

            if (!TextUtils.isEmpty(mHostAuth.getTempDeviceId()) && TextUtils.isEmpty(tmpDeviceId)) {
                tmpDeviceId = mHostAuth.getTempDeviceId();
            }

            if (TextUtils.isEmpty(tmpDeviceId)) {
                tmpDeviceId = getDeviceId(mHostAuth);
            }

            // run options cmd.
            SecureString password = mHostAuth.getPassword();
            // All connection settings come from mHostAuth except the email address, which is the
            // one resolved above.
            JobOption optionJob = new JobOption(mContext, this,
                    mHostAuth.getLoginId(),
                    (password == null) ? null : password,
                    mHostAuth.getAddress(),
                    mHostAuth.getPort(),
                    mHostAuth.shouldUseSsl(),
                    mHostAuth.shouldTrustAllServerCerts(),
                    mHostAuth.shouldUseSNI(),
                    mHostAuth.getClientCertAlias(),
                    mHostAuth.getUserAgent(),
                    mHostAuth.getUserAgentExtra(),
                    mHostAuth.getIp(),
                    mHostAuth.getType(),
                    mHostAuth.getExtra1(),
                    mHostAuth.getExtra2(),
                    accountEmailAddress,
                    mDomainFactory);

            try {
                optionJob.run(getAccount(), getAuth(false /* no pass PolicyCompliance*/));
                result = optionJob.getResult();

                // The compliance result is attached only when the job completes without exception.
                // validate() later reads it back through getComplianceResult().
                if (mComplianceManager.getSupportRestriction()) {
                    if (complianceBundle != null) {
                        result.setComplianceResult(complianceBundle); // set complianceResult.
                    }
                }
            } catch (EasCommonException e) {
                // set the original exception status code so I can get status-code in validate() method.
                result.setStatusCode(e.getStatusCode());

                Throwable cause = e.getCause();
                if (cause instanceof NxHttpResponseException) {
                    // Response headers are kept as extra data so validate() can look in them for
                    // password expiry and the X-CAS error code.
                    String extraData = ((NxHttpResponseException) cause).getHeaders();
                    if (!TextUtils.isEmpty(extraData)) {
                        result.setExtraData(extraData);
                    }
                }
            }

            // without a status code, treat it as an unspecified error.
            int optionCode = (result.getStatusCode() == null ? 65632 : result.getStatusCode());

            // For example, a result with no status code logs and proceeds as 65632.
            LogTimber.tag("EasOperation", mAccount.getId()).i("doOptions(%d) response: %d", accountId, optionCode);

            // the compliance restriction may disable following redirections.
            boolean isRedirectDisabled = !mComplianceManager.canURLRedirection();

            // Stored on the result so validate() can pass it into the provisioning and FolderSync
            // redirect handling.
            result.setRedirectDisabled(isRedirectDisabled);

            if (isRedirectDisabled) {
                LogTimber.tag("EasOperation").w("redirection disabled by compliance restriction on %s", optionJob.getEmailAddress());
            }

            // On success the protocol version must be present. A missing version throws, and the
            // catch below turns the status into 65636 even though OPTIONS itself returned 0.
            if(optionCode == 0) {
                // occurred error at protocol version check.
                String protocolVersion = result.getProtocolVersion();

                if (protocolVersion == null) {
                    throw new MessagingException("None protocol version");
                }

                // Records the negotiated protocol data together with the device id chosen above.
                setProtocolInformation(accountId, result, mHostAuth, tmpDeviceId);

            } else {
                // On failure, an invalid SSL certificate recognised in the job's exception
                // replaces the status with 65648.
                if(EasCommonException.isInvalidSSLCertificate(optionJob.getException())) {
                    result.setStatusCode(65648);
                }

                // The attempted redirect target is kept so validate() can report it when OPTIONS
                // fails.
                String failedRedirectAddress = optionJob.getRedirectedAddress();
                if(!TextUtils.isEmpty(failedRedirectAddress)) {
                    result.setRedirectAddress(failedRedirectAddress);
                }
            }
        } catch (CertificateException e) {
            // Reached from setConnectionParameters(), so a certificate alias that cannot be loaded
            // is reported as 65569.
            result.setStatusCode(65569);
        } catch (MessagingException e) {
            // Covers the missing protocol version thrown above and any MessagingException raised
            // on the way.
            result.setStatusCode(65636);
        }
        return result;
    }

    /**
     * Runs a plain OPTIONS request with mAccount's address and no compliance handling, and returns
     * the server-reported version string. It returns null on a rejected certificate alias, a job
     * exception, a non-zero status or any exception.
     */
    public String getServerSupportedEasVersion() {
        OptionResult result = null;
        if (!mEnvironmentManager.isSupportKeyChainAPI() && false == TextUtils.isEmpty(mHostAuth.getClientCertAlias())) {
            if (!new NxApplicationKeyManager().isValid(mHostAuth.getClientCertAlias())) {
                LogTimber.tag("EasOperation").e("Client Certificate not supported on Android 4.1.1");
                return null;
            }
        }

        try {
            // A CertificateException here is not reported separately; the general catch logs it
            // and the method returns null.
            setConnectionParameters(mHostAuth.getClientCertAlias());

            // run options cmd.
            SecureString password = mHostAuth.getPassword();
            JobOption optionJob = new JobOption(mContext, this,
                    mHostAuth.getLoginId(),
                    (password == null) ? null : password,
                    mHostAuth.getAddress(),
                    mHostAuth.getPort(),
                    mHostAuth.shouldUseSsl(),
                    mHostAuth.shouldTrustAllServerCerts(),
                    mHostAuth.shouldUseSNI(),
                    mHostAuth.getClientCertAlias(),
                    mHostAuth.getUserAgent(),
                    mHostAuth.getUserAgentExtra(),
                    mHostAuth.getIp(),
                    mHostAuth.getType(),
                    mHostAuth.getExtra1(),
                    mHostAuth.getExtra2(),
                    mAccount.getEmailAddress(),
                    mDomainFactory);

            try {
                optionJob.run(getAccount(), getAuth(false /* no pass PolicyCompliance*/));
                result = optionJob.getResult();
            } catch (EasCommonException e) {
                // The failure is only logged. result stays null, and the check below returns null.
                LogTimber.tag("EasOperation").wtf(e, "ignorable.\n");
            }

            if (result == null) {
                return null;
            }

            int optionCode = result.getStatusCode();

            LogTimber.tag("EasOperation").i("getServerSupportedEasVersion() response:" + optionCode);

            // Only a zero status is trusted to carry a server-supported version.
            if (optionCode != 0) {
                return null;
            }

            String serverSupportedProtocolVersion = result.getProtocolVersionServerSupported();
            LogTimber.tag("EasOperation").i("Server supported EAS version: %s", serverSupportedProtocolVersion);
            return serverSupportedProtocolVersion;
        } catch (Exception e) {
            LogTimber.tag("EasOperation").wtf(e, "ignorable.\n");
        }
        return null;
    }

    /**
     * The local device id is handed to the host auth repository, which decides the id to use for
     * this host auth.
     */
    private String getDeviceId(HostAuthEntity auth) {
        String androidDeviceId = getDeviceId();

        return mHostAuthRepository.getDeviceId(auth, androidDeviceId);
    }

    /**
     * True only when the repository finds an account for the address and that account's id is not
     * -1.
     */
    private boolean isAccountExist(final Context context, final String mailAddress) {
        AccountEntity account = mAccountRepository.getAccount(mailAddress);
        if (account != null && account.getId() != -1) {
            return true;
        }
        return false;
    }

    /**
     * validate() passes the login id as the address. For example, a login with no stored account
     * and an empty host auth agent gets a rebuilt agent for the detected server type, while an
     * existing account keeps its stored agent even when that agent is empty.
     */
    private String getUserAgent(final Context context, final String mailAddress, final String hostAuthUserAgent, final String serverType) {
        String ret = null;
        // 1. for new account,
        // 2. has no hostAuth.getUserAgent() value.
        // 3. rebuild userAgent by server type
        if (!isAccountExist(context, mailAddress) && TextUtils.isEmpty(hostAuthUserAgent)) {
            ret = mEnvironmentManager.rebuildForSpecificServerUserAgent(serverType);
        } else {
            ret = hostAuthUserAgent;
        }

        LogTimber.tag("DEBUG").v("getUserAgent(%s, %s) %s", mailAddress, hostAuthUserAgent, ret);

        return ret;
    }

    /**
     *  find current account by account's table _id.
     *
     * @param accountId this value decide find current account.
     * @hide
     */
    private AccountEntity findAccount(final Context context, final long accountId) {
        AccountEntity acct =  mAccountRepository.getAccount(accountId);
        return acct;
    }


    /**
     * Synthesize Exchange Account Unsupported EAS Commands String.
     * <ul>
     * <li> 1. EAS Command: Provision.
     * <li> 2. EAS Command: Ping(Direct Push)
     * <li> 3. EAS Command: FolderOps(FolderCreate, FolderDelete, FolderUpdate)
     * </ul>
     * @param optionsResult do Options command result bundle.
     */
    private String getUnsupportedEASCommands(OptionResult optionsResult) {
        StringBuilder sb = new StringBuilder();

        if(!"T".equalsIgnoreCase(optionsResult.getUseProvision())) {
            sb.append("Provision,");
        }

        if(!"T".equalsIgnoreCase(optionsResult.getUsePing())) {
            sb.append("Ping,");
        }

        if(!"T".equalsIgnoreCase(optionsResult.getUseFolderOps())) {
            sb.append("FolderCreate,");
            sb.append("FolderDelete,");
            sb.append("FolderUpdate,");
        }
        return sb.toString();
    }

    /**
     * always plain text query string at provision check.
     * @param accountId accountID (if no exist set to -1)
     */
    public ValidateResult validateWithPlainTextQuery(long accountId) {
        Boolean plainTextQuery = true;
        return validate(plainTextQuery, accountId);
    }

    /**
     * Starts with null, meaning undecided. Later steps may set it, or fall back to the stored
     * account's setting.
     */
    public ValidateResult validate(long accountId) {
        Boolean plainTextQuery = null;
        return validate(plainTextQuery, accountId);
    }

    /**
     * Runs OPTIONS, then provisioning or FolderSync, then the optional user-information request,
     * and maps every outcome to one result code. Each branch below must assign resultCode before
     * writeResultCode() runs.
     */
    private ValidateResult validate(Boolean plainTextQuery, long accountId) {
        ValidateResult bundle = new ValidateResult();
        int resultCode;

        try {
            LogTimber.tag("EasOperation", accountId).i("validate(): %s, %s, %s, %s, %d, %d, %s, %s, %s",
                    mHostAuth.getAddress(), mHostAuth.getDomain(), mHostAuth.getLoginId(),
                    mHostAuth.getClientCertAlias(), mHostAuth.getPort(), mHostAuth.getFlags(),
                    mHostAuth.getUserAgent(), mHostAuth.getIp(), mHostAuth.getType());

            // This one host always uses plain text, regardless of what the caller passed.
            if (Strings.equalsIgnoreCase(mHostAuth.getAddress(), "eas.outlook.com")) {
                LogTimber.d("[workaround] set plain text query to request line by outlook.com");
                plainTextQuery = true;
            }
            // Every later branch is chosen by the OPTIONS status alone.
            OptionResult resultOptions = doOptions(accountId);

            int optionCode = resultOptions.getStatusCode();
            String optionsExtraData = resultOptions.getExtraData();
            if (optionCode == 0) {
                String protocolVersion = resultOptions.getProtocolVersion();
                // doOptions() turns a missing version into 65636, so the version is present on
                // this branch.
                Double protocolVersionDouble = EASVersion.getProtocolVersionDouble(protocolVersion);
                bundle.setProtocolVersion(protocolVersion);

                String redirectedAddress = resultOptions.getRedirectAddress();
                // null is normalised to empty. A non-empty redirect rewrites mHostAuth's address
                // for every request that follows.
                if (redirectedAddress == null) {
                    redirectedAddress = "";
                }

                if (!TextUtils.isEmpty(redirectedAddress)) {
                    mHostAuth.setAddress(redirectedAddress);
                    bundle.setRedirectAddress(redirectedAddress);
                }

                // The server type is detected from the OPTIONS response headers and the current,
                // possibly redirected, address.
                String serverType = detectServerType(optionsExtraData, mHostAuth.getAddress());
                bundle.setServerType(serverType);

                // Written to the bundle on both paths below. It becomes false only for a protocol
                // version below 14.0 on a stored account whose flag bit 0x10 is clear.
                boolean updatePlainTextQuery = true;
                // From 14.0 upward, plain text is forced only for the listed server types. Below
                // 14.0 it is always forced. For example, "12.1" becomes 12.1, which is below 14.0,
                // so plainTextQuery is true; with stored flags 0x02, 0x02 & 0x10 is 0, so
                // updatePlainTextQuery becomes false, while flags 0x12 keep it true.
                if (protocolVersionDouble >= 14.0) {
                    if (ServerType.ExchangeClone.getType().equals(serverType) ||
                            ServerType.Kerio.getType().equals(serverType) ||
                            ServerType.MailEnable.getType().equals(serverType) ||
                            ServerType.LetMobile.getType().equals(serverType) ||
                            ServerType.Tine20Org.getType().equals(serverType)) {
                        LogTimber.tag("DEBUG").d("set plain text query to request line for %s", serverType);
                        plainTextQuery = true;
                    }
                } else {
                    plainTextQuery = true;
                    if (accountId != -1) {
                        AccountEntity account = mAccountRepository.getAccount(accountId);
                        // account flag 0x10: plain text query
                        if (account != null && (account.getFlags() & 0x10) == 0) {
                            updatePlainTextQuery = false;
                        }
                    }
                }

                // Handle the ComplianceManager settings and get a device ID
                String tmpDeviceId = null;

                if (mComplianceManager.getSupportRestriction()) {
                    // from doOptions(), get the cached compliance informations.
                    ComplianceResult complianceResult = resultOptions.getComplianceResult();
                    // Non-null only when doOptions() saw restrictions supported and its job
                    // succeeded.
                    if (complianceResult != null) {
                        // from doCompliance(Account data flow)
                        if (complianceResult.getCompliance() != null) {
                            bundle.setCompliance(complianceResult.getCompliance());
                        }

                        tmpDeviceId = complianceResult.getDeviceId();
                        // The temporary id is used only when compliance returned no id at all. An
                        // empty id from compliance is kept.
                        if (tmpDeviceId == null && !TextUtils.isEmpty(mHostAuth.getTempDeviceId())) {
                            tmpDeviceId = mHostAuth.getTempDeviceId();
                        }

                        // for partnership UI, set deviceID.
                        if (tmpDeviceId != null) {
                            bundle.setDeviceId(tmpDeviceId);

                            mAccount.setDeviceId(tmpDeviceId);
                            plainTextQuery = true;
                        }

                        // get the compliance to use plain text query.
                        if (complianceResult.getTextPlainParams() != null) {
                            if (complianceResult.getTextPlainParams()) {
                                plainTextQuery = true;
                            }
                        }
                    }
                    // Guest.
                    else {
                        // When there is no compliance result, the temporary id plays the same
                        // three roles, and plain text is forced.
                        if (!TextUtils.isEmpty(mHostAuth.getTempDeviceId())) {
                            tmpDeviceId = mHostAuth.getTempDeviceId(); // for Provision command parameter.
                            bundle.setDeviceId(tmpDeviceId); // for update UI.
                            mAccount.setDeviceId(mHostAuth.getTempDeviceId()); // for changing account processing.
                            plainTextQuery = true;
                        }
                    }

                    // for re-validation of an existing account, use its stored setting.
                    if ((accountId > 0) && (plainTextQuery == null)) {
                        AccountEntity account = mAccountRepository.getAccount(accountId);
                        if (account != null) {
                            plainTextQuery = account.getUsePlainQuery();
                        }
                    }
                }

                // user agent.
                // use exist or rebuild.
                String userAgent = getUserAgent(mContext, mHostAuth.getLoginId(), mHostAuth.getUserAgent(), serverType);
                // set the final UserAgent.
                mHostAuth.setUserAgent(userAgent);

                bundle.setUnsupportEasCommands(getUnsupportedEASCommands(resultOptions));

                // Only an exact uppercase "T" selects the provisioning path.
                boolean supportProvision = "T".equals(resultOptions.getUseProvision());

                String temporaryPolicyKey = null;
                // null for a new account. getServerPolicy() and getUserInformation() both handle
                // that case.
                AccountEntity currentAccount = findAccount(mContext, accountId);

                boolean redirectionDisabled = false;
                // Defaults to false when the OPTIONS result carried no value.
                if (resultOptions.getRedirectDisabled() != null) {
                    redirectionDisabled = resultOptions.getRedirectDisabled();
                }

                // provision command support
                if (supportProvision) {
                    LogTimber.tag("EasOperation").i("Provision command supported by server");

                    // send the provision acknowledgement only to Office 365 servers.
                    boolean sendProvisionAck = isOffice365(mHostAuth.getAddress());

                    // Uses the device id that mAccount holds after the compliance steps above.
                    ValidateResult sp = getServerPolicy(currentAccount, sendProvisionAck, plainTextQuery, mAccount.getDeviceId(), redirectionDisabled);

                    // set the return code from getServerPolicy().
                    resultCode = sp.getStatusCode() == null ? 65632 : sp.getStatusCode();

                    // The policy is saved for writeResultCode(), and the temporary key is saved
                    // for the user-information request.
                    mPolicy = sp.getPolicy();
                    temporaryPolicyKey = sp.getTempPolicyKey();

                    // Defaults to "false" when provisioning did not report the UsePlainQueryOnly
                    // property.
                    String usePlainQuery = Boolean.FALSE.toString();
                    if (sp.getPlainTextQueryString() != null) {
                        usePlainQuery = sp.getPlainTextQueryString();
                    }

                    bundle.setPlainTextQueryString(usePlainQuery);
                    bundle.setPlainTextQuery(updatePlainTextQuery);

                    // Defaults to "false" when getServerPolicy() did not set it, which happens for
                    // new accounts or when the property is not "T".
                    String useHexDeviceId = sp.getHexFormatDeviceId();
                    if (useHexDeviceId == null) {
                        useHexDeviceId = Boolean.FALSE.toString();
                    }

                    bundle.setHexFormatDeviceId(useHexDeviceId);
                } else {
                    // Records the flag as decided so far. An undecided null becomes the string
                    // "null".
                    bundle.setPlainTextQueryString(String.valueOf(plainTextQuery));
                    bundle.setPlainTextQuery(updatePlainTextQuery);
                    LogTimber.tag("EasOperation").i("Provision command NOT supported by server");

                    // but, after options command ok.
                    mPolicy = null;

                    // check the connection with a FolderSync command instead.
                    try {
                        LogTimber.tag("EasOperation").i("Try FolderSync command.");

                        // "0" is the initial FolderSync key, so the probe asks for the whole
                        // folder hierarchy. Success gives 0; a failure's exception type becomes
                        // the result code.
                        checkValidateFolderHierarchy("0", plainTextQuery, bundle, tmpDeviceId, redirectionDisabled);
                        resultCode = 0;
                    } catch (MessagingException e) {
                        // check status code again.
                        resultCode = e.getExceptionType();
                        LogTimber.tag("EasOperation").i("FolderSync has failed: " + resultCode);
                    }
                }

                // after the provision check, query the user information on Office 365 (EAS 12.0 or later).
                if ((protocolVersionDouble >= 12.0) && isOffice365(mHostAuth.getAddress())) {
                    // Uses the temporary policy key, which is null when provisioning was skipped.
                    Bundle userInfoBundle = getUserInformation(currentAccount, protocolVersion, temporaryPolicyKey, plainTextQuery, mAccount.getDeviceId());

                    int userInfoRet = userInfoBundle.getInt(GeneralKey.STATUS_CODE.toString());
                    // Stored whether or not the request succeeded, so it may be null.
                    mPrimaryEmailAddress = userInfoBundle.getString("account_primary_email_address");

                    // Only 65621 overrides the provisioning or FolderSync result. Any other status
                    // leaves resultCode as it was.
                    if (userInfoRet == 65621) {
                        LogTimber.tag("EasOperation").i("To sync with the server, you must remove this partnership from the list of mobile devices in Outlook Web App");
                        resultCode = userInfoRet;
                    }
                }

                // Empty strings are written instead of null.
                bundle.setUserAgent(mHostAuth.getUserAgent() != null ? mHostAuth.getUserAgent() : "");
                bundle.setIp(mHostAuth.getIp() != null ? mHostAuth.getIp() : "");
                bundle.setErrorCode(resultCode);
            } else if (NxHTTP.isAuthError(optionCode)) {
                // Must be an authentication error
                LogTimber.tag("DEBUG").d("Authentication failed");
                // HTTP 403 maps to 65641, and every other status that isAuthError() accepts maps
                // to 65633.
                if (optionCode == 403) {
                    resultCode = 65641;
                } else {
                    resultCode = 65633;
                }
            } else if (optionCode == 65640) {
                LogTimber.tag("DEBUG").d("ClientCertification failed");
                resultCode = 65640;
            } else if (optionCode == 500) {
                LogTimber.tag("DEBUG").d("Internal server error");
                resultCode = 65639;
            } else if (EasGlobalError.isDeniedAccess(optionCode)) {
                LogTimber.tag("DEBUG").d("Denied access: " + optionCode);
                resultCode = 65561;
            } else if (EasGlobalError.isTransientError(optionCode)) {
                LogTimber.tag("DEBUG").d("Transient error: " + optionCode);
                resultCode = 65568;
            } else if (optionCode == 65569 || optionCode == 65648 || optionCode == 65636) {
                LogTimber.tag("DEBUG").d("Options failed: " + optionCode);
                resultCode = optionCode;
            } else {
                LogTimber.tag("DEBUG").d("Unexpected error: " + optionCode);
                resultCode = 65632;
            }

            // Checked on every branch, success included, so expiry found in the headers replaces
            // any earlier code with 65687.
            if (NxHTTP.isPasswordExpired(optionsExtraData)) {
                LogTimber.tag("DEBUG").d("Password expired");
                resultCode = 65687;
            }

            // The X-CAS error code is copied only when the headers carry a non-empty value.
            String carErrorCode = NxHTTP.getXCasErrorCode(optionsExtraData);
            if (!TextUtils.isEmpty(carErrorCode)) {
                bundle.setCarErrorCode(carErrorCode);
            }

            // report the redirect address of a failed options request.
            if (optionCode != 0) {
                String failedRedirection = resultOptions.getRedirectAddress();
                if (!TextUtils.isEmpty(failedRedirection)) {
                    bundle.setRedirectAddress(failedRedirection);
                }
            }
        } catch (Exception e) {
            // Any exception ends in 65632. The stack trace is logged and printed, and the bundle
            // keeps whatever fields were already set.
            LogTimber.wtf(e);
            e.printStackTrace();
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                LogTimber.tag("DEBUG").d(sw.toString());
                sw.close();
            } catch (Exception e1) {
                e.printStackTrace();
            }
            resultCode = 65632;
        }

        // For example, 65632 is logged as "65632 [0x00010060]".
        LogTimber.tag("EasOperation").i("validate() result: %d [0x%s]", resultCode, String.format("%08X", resultCode));

        // convert from MessagingException.ExceptionType to ActiveSync exception type. set the bundle.
        writeResultCode(bundle, resultCode);
        return bundle;
    }

    /**
     * Check if server address is a well-known Microsoft domain.
     *
     * @return true if domain is one of those
     */
    private boolean isOffice365(String serverAddress) {
        boolean ret = false;
        if (!TextUtils.isEmpty(serverAddress)) {
            if (serverAddress.equalsIgnoreCase("m.outlook.com") ||
                    serverAddress.equalsIgnoreCase("outlook.office365.com") ||
                    serverAddress.equalsIgnoreCase("outlook.office.com")) {
                ret = true;
            }
        }
        return ret;
    }

    private Bundle getUserInformation(AccountEntity currentAccount, String version, String policyKey, Boolean plainTextQuery, String deviceId) {
        // a new account has no id yet, so use a temporary account for the _User command.
        AccountEntity tmpAccount;

        // A missing or unsaved account is replaced by a fresh empty account with id -1 and the
        // negotiated version. Its plain-text flag is set only when a decision was made.
        if (currentAccount == null || (currentAccount.getId() == -1)) {
            tmpAccount = mAccountRepository.createEmptyAccount();
            tmpAccount.setId(-1);
            tmpAccount.setProtocolVersion(version);

            if (plainTextQuery != null) {
                tmpAccount.setUsePlainQuery(plainTextQuery);
            }
        } else {
            // The stored account object itself is used, so the device id set below changes that
            // object.
            tmpAccount = currentAccount;
        }

        if (mComplianceManager.getSupportRestriction()) {
            // The device id is applied only when restrictions are supported and the id is
            // non-empty.
            if (!TextUtils.isEmpty(deviceId)) {
                tmpAccount.setDeviceId(deviceId);
            }
        }

        // do _User command.
        EasSettings settingsJob = new EasSettings(mContext, tmpAccount, mHostAuth, mCommandAlarm, mDomainFactory);
        // GET request carrying the policy key obtained from provisioning, which may be null.
        Bundle bundle = settingsJob.doUserInformation(SettingOperation.Method.GET, policyKey);

        // The status and the address lists are read back only for logging. The caller reads the
        // same bundle again for its own use.
        int ret = bundle.getInt(GeneralKey.STATUS_CODE.toString());
        LogTimber.tag("EasOperation").i("getUserInformation() result: " + ret);

        // log the contents of the bundle.
        String primary = bundle.getString("account_primary_email_address");
        if (primary != null) {
            LogTimber.tag("EasOperation").i("primary email: %s", primary);
        }

        String[] additional = bundle.getStringArray("account_additional_email_address");
        if (additional != null) {
            for (String alias : additional) {
                LogTimber.tag("EasOperation").i("additional email: %s", alias);
            }
        }

        String[] connectedAccount = bundle.getStringArray("account_connected_account");
        if (connectedAccount != null) {
            for (String packedStr : connectedAccount) {
                // Each connected account arrives as a packed string and is decoded only so it can
                // be logged readably.
                NxConnectedAccountPackedString acctInfo = new NxConnectedAccountPackedString(packedStr);
                LogTimber.tag("EasOperation").i("connected account: " + acctInfo.toString());
            }
        }

        return bundle;
    }

    /**
     * Does nothing when no alias is set. Otherwise the key manager is built for the alias only so
     * that a CertificateException surfaces before any request is sent; any returned value is not
     * kept.
     */
    private void setConnectionParameters(String clientCertAlias) throws CertificateException {
        if(false == TextUtils.isEmpty(clientCertAlias)) {
            try {
                NxKeyManagerBuilder.create(mCertificateKeyRepository, clientCertAlias);
            } catch(CertificateException e) {
                LogTimber.tag("EasOperation").e("CertificationError " + e.getMessage());
                throw e;
            }
        }
    }

    // Checks the connection with a FolderSync command, following up to two redirections.
    public void checkValidateFolderHierarchy(String folderSyncKey, Boolean plainTextQuery, final ValidateResult bundle, String tmpDeviceID, boolean redirectionDisabled) throws MessagingException {

        // The same request element is reused for every attempt, including the redirect retries.
        SyncKeyElement syncKey = new SyncKeyElement(folderSyncKey);
        FolderSyncElement folderSyncEl = new FolderSyncElement(syncKey);

        LogTimber.tag("EasOperation").v("checkValidateFolderHierarchy(%s, %b, %s, %b)",
                folderSyncKey, plainTextQuery, tmpDeviceID, redirectionDisabled);

        try {
            try {
                // A new HTTP client is created for each attempt, after any address change.
                CommandFolderSync folderSYnc = new CommandFolderSync(mNetworkManager.createHttpClient(getAuth(false /* no password policy compliance*/, plainTextQuery, tmpDeviceID)), mFileManager,  folderSyncEl);
                folderSYnc.sendCommand();
            } catch (Exceptions.RedirectException e) {
                // When redirection is disabled, 65691 is thrown inside the outer try, so
                // handleException() below converts it like any other failure.
                if (redirectionDisabled) {
                    LogTimber.tag("EasOperation").w("redirection disabled");
                    throw new NxHttpResponseException(65691, "redirection disabled");
                } else {
                    try {
                        String redirectCacheKey = Exceptions.RedirectException.checkAutodiscoverRedirectHostAddressOnly(e.getRedirectString());

                        LogTimber.tag("DEBUG").d("redirected in checkValidateFolderHierarchy() #0: %s", redirectCacheKey);

                        // An empty redirect host sends no further request and raises no exception,
                        // so the method returns as if the check had passed.
                        if (!TextUtils.isEmpty(redirectCacheKey)) {
                            // The redirect target is written both to the host auth, for the retry
                            // and all later requests, and to the caller's bundle, for reporting.
                            mHostAuth.setAddress(redirectCacheKey);
                            bundle.setRedirectAddress(redirectCacheKey);

                            CommandFolderSync folderSYnc = new CommandFolderSync(mNetworkManager.createHttpClient(getAuth(false /* no password policy compliance*/, plainTextQuery, tmpDeviceID)), mFileManager,  folderSyncEl);
                            folderSYnc.sendCommand();
                        }
                    } catch (Exceptions.RedirectException e1) {
                        // A redirect from this second retry is not caught here; it reaches the
                        // outer catch and is mapped like any other error.
                        String redirectCacheKey = Exceptions.RedirectException.checkAutodiscoverRedirectHostAddressOnly(e1.getRedirectString());

                        LogTimber.tag("DEBUG").d("redirected in checkValidateFolderHierarchy() #1 : %s", redirectCacheKey);

                        if (!TextUtils.isEmpty(redirectCacheKey)) {
                            mHostAuth.setAddress(redirectCacheKey);
                            bundle.setRedirectAddress(redirectCacheKey);

                            CommandFolderSync folderSYnc = new CommandFolderSync(mNetworkManager.createHttpClient(getAuth(false /* no password policy compliance*/, plainTextQuery, tmpDeviceID)), mFileManager,  folderSyncEl);
                            folderSYnc.sendCommand();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Every failure, redirect-disabled included, is first turned into a status by
            // handleException() and then into the code thrown to the caller.
            int status = EasCommonException.handleException(mContext, "EasOperation", e);
            LogTimber.tag("EasOperation").wtf(e, "validate folder sync status: " + status + "\n");

            if (NxHTTP.isAuthError(status)) {
                // Authentication failures give 65633, or 65687 when the response headers report an
                // expired password.
                int errorCode = 65633;

                if (e instanceof NxHttpResponseException) {
                    NxHttpResponseException responseException = (NxHttpResponseException) e;
                    String extraData = responseException.getHeaders();

                    if (NxHTTP.isPasswordExpired(extraData)) {
                        LogTimber.tag("EasOperation").i("Password expired");
                        errorCode = 65687;
                    }
                } else {
                    LogTimber.tag("EasOperation").i("Authentication failed");
                }
                throw new MessagingException(errorCode);
            } else {
                // Statuses that match none of the tests below are thrown unchanged.
                int accessStatus = status;
                if (EasGlobalError.isDeniedAccess(status)) {
                    LogTimber.tag("EasOperation").i("Denied access: %s", status);
                    if (EasGlobalError.isDeniedAccessMaximumDevices(status)) {
                        accessStatus = 65651;
                    } else {
                        accessStatus = 65561;
                    }
                } else if (EasGlobalError.isTransientError(status)) {
                    LogTimber.tag("EasOperation").i("Transient error: %s", status);
                    accessStatus = 65568;
                } else if (status == 403) {
                    LogTimber.tag("EasOperation").i("Denied access: %s", status);
                    accessStatus = 65561;
                }
                throw new MessagingException(accessStatus);
            }
        }
    }

    /**
     * Runs the provisioning check, following up to two redirects, and maps the status to internal
     * codes. For some failures it falls back to a FolderSync probe. It also reports the plain-text
     * and hex-id properties and the temporary policy key from the last job that ran.
     */
    public ValidateResult getServerPolicy(AccountEntity currentAccount, boolean sendProvisionAck, Boolean plainTextQuery,
                                          String deviceId, boolean redirectionDisabled) {
        ValidateResult bundle = new ValidateResult();
        int status = 0;

        LogTimber.tag("EasOperation").v("getServerPolicy(%d, %s, %b, %b, %s, %b)",
                currentAccount == null ? -1 : currentAccount.getId(),
                currentAccount == null ? "-" : currentAccount.getEmailAddress(),
                sendProvisionAck, plainTextQuery,
                deviceId, redirectionDisabled);

        // Replaced on each redirect, so the properties and policy key read at the end come from
        // the last job.
        JobProvision provisionjob = new JobProvision(mContext, getAuth(false /* no pass PolicyCompliance*/, plainTextQuery, deviceId), mDomainFactory);

        try {
            try {
                status = provisionjob.canProvision(currentAccount, sendProvisionAck);
            } catch (Exceptions.RedirectException e1) {
                if (redirectionDisabled) {
                    LogTimber.tag("EasOperation").w("redirection disabled");
                    // 65691 then falls into the fallback list below, whose FolderSync probe is
                    // also told that redirection is disabled.
                    status = 65691;
                } else {
                    try {
                        String redirectCacheKey = Exceptions.RedirectException.checkAutodiscoverRedirectHostAddressOnly(e1.getRedirectString());

                        LogTimber.tag("DEBUG").d("redirected in getServerPolicy() #0 : %s", redirectCacheKey);

                        if (!TextUtils.isEmpty(redirectCacheKey)) {
                            bundle.setRedirectAddress(redirectCacheKey);
                            mHostAuth.setAddress(redirectCacheKey);

                            //retry.
                            provisionjob = new JobProvision(mContext, getAuth(false /* no pass PolicyCompliance*/, plainTextQuery, deviceId), mDomainFactory);
                            status = provisionjob.canProvision(currentAccount, sendProvisionAck);
                        }
                    } catch (Exceptions.RedirectException e2) {
                        String redirectCacheKey = Exceptions.RedirectException.checkAutodiscoverRedirectHostAddressOnly(e2.getRedirectString());

                        LogTimber.tag("DEBUG").d("redirected in getServerPolicy() #1 : %s", redirectCacheKey);

                        if (!TextUtils.isEmpty(redirectCacheKey)) {
                            bundle.setRedirectAddress(redirectCacheKey);
                            mHostAuth.setAddress(redirectCacheKey);

                            //retry.
                            provisionjob = new JobProvision(mContext, getAuth(false /* no pass PolicyCompliance*/, plainTextQuery, deviceId), mDomainFactory);
                            status = provisionjob.canProvision(currentAccount, sendProvisionAck);
                        }
                    }
                }
            }
        } catch (PolicyException policyEx) {
            // A message containing "[403]" becomes status 403 for the mapping below. Any other
            // policy exception gives 65634 and returns the received policy.
            if (policyEx.getMessage() != null && policyEx.getMessage().contains("[403]")) {
                status = 403;
            } else {
                status = 65634;
                PolicyEntity policySet = policyEx.getPolicySet();

                // return the default policy.
                bundle.setPolicy(policySet);
            }
        } catch (NoSupportPolicyException policyEx) {
            // received policy. and reply "we're not agree".
            PolicyEntity policySet = policyEx.getPolicySet();

            // The server's policy was received but declined, so 65635 is returned together with
            // the policy.
            status = 65635;

            // return the policy.
            bundle.setPolicy(policySet);
        } catch (Exception e) {
            LogTimber.tag("EasOperation").wtf(e, "unhandled exception occurred while provisioning.\n");
            status = 65632;
        }

        LogTimber.tag("EasOperation").w("Provision check status: " + status);

        // For example, a raw 404 or 131078 becomes 65636, and 113 becomes 65694.
        if (status == 131078) {
            LogTimber.tag("EasOperation").i("Wrong address or bad protocol version");
            status = 65636;
        } else if (status == 404) {
            LogTimber.tag("EasOperation").i("Wrong address or bad protocol version");
            status = 65636;
        } else if (status == 113) {
            LogTimber.tag("EasOperation").i("Mailbox quota exceeded");
            status = 65694;
        } else if (NxHTTP.isAuthError(status)) {
            // Must be an authentication error
            if (status == 403) {
                LogTimber.tag("EasOperation").i("Denied access (Forbidden on Provision)");
                status = 65641;
            } else {
                LogTimber.tag("EasOperation").i("Authentication failed");
                status = 65633;
            }
        } else if (status == 65640) {
            LogTimber.tag("EasOperation").i("ClientCertification failed");
            status = 65640;
        } else if (status == 500 || status == 400 || status == 405 || status == 415 ||
                status == 65656
                || status == 65691
                || status == 131079) {

            LogTimber.tag("EasOperation").i("failed; but ignorable.");
            try {
                LogTimber.tag("EasOperation").i("Try FolderSync command...");

                // Redirects found by the probe are recorded in this method's bundle, not in
                // validate()'s bundle.
                checkValidateFolderHierarchy("0", plainTextQuery, bundle, deviceId, redirectionDisabled);
                status = 0; // ok. set a success flag.
            } catch (MessagingException e) {
                // folderSync failed.
                LogTimber.tag("EasOperation").i("FolderSync has failed: " + e.getExceptionType());
            }
        } else {
            if (EasGlobalError.isDeniedAccess(status)) {
                LogTimber.tag("EasOperation").i("Denied access: %d", status);
                if (EasGlobalError.isDeniedAccessMaximumDevices(status)) {
                    status = 65651;
                } else {
                    status = 65561;
                }
            } else if (EasGlobalError.isTransientError(status)) {
                LogTimber.tag("EasOperation").i("Transient error: %d", status);
                status = 65568;
            }
        }

        //denied access by server
        if (status == 2 || status == 3) {
            LogTimber.tag("EasOperation").i("Denied access by server provision: %d", status);
            status = 65621;
        }

        Properties properties = provisionjob.getProperties(false /* do not using for create object*/);
        // The properties come from the job that ran last.
        String usePlainQuery = properties.getProperty("UsePlainQueryOnly");

        // use plain text query string for requestLine.
        if (usePlainQuery != null) {
            // Only an exact "T" means true; any other value means false. A missing property leaves
            // the string unset, and validate() then uses "false".
            Boolean val = (usePlainQuery.equals("T")) ? Boolean.TRUE : Boolean.FALSE;
            bundle.setPlainTextQueryString(val.toString());
            LogTimber.tag("EasOperation").w("plain text query in Request line ? " + val);
        }

        // new account case(account id == -1) can not support hex format id. return T only existing account config.
        if (currentAccount != null && (currentAccount.getId() != -1)) {
            // Only a true value is written. "F" leaves the field unset.
            String useHexDeviceId = properties.getProperty("useHexFormatDeviceId");
            if (useHexDeviceId != null) {
                Boolean val = (useHexDeviceId.equals("T")) ? Boolean.TRUE : Boolean.FALSE;
                if (val == Boolean.TRUE) {
                    bundle.setHexFormatDeviceId(val.toString());
                    LogTimber.tag("EasOperation").w("hex format deviceId ? " + val);
                }
            }
        }

        // we need policy key for current _UserInformation command.
        String temporaryPolicyKey = provisionjob.getPolicyKey();
        bundle.setTempPolicyKey(temporaryPolicyKey);

        bundle.setStatusCode(status); // return the error code.
        return bundle;
    }

    /**
     * write ValidateResult 's resultCode by converting exception type to ActiveSync
     * exception type from MessagingException.ExceptionType exception type.
     *
     * @param bundle
     *            ValidateResult bundle reference
     * @param resultCode
     *            success or failed code
     */
    private void writeResultCode(final ValidateResult bundle, final int resultCode) {
        int retCode;

        switch (resultCode) {
            case 0:
                // Success maps to -1, not 0. Here 0 is the value for unmapped codes.
                retCode = -1;
                break;
            case 65559:
                retCode = 10;
                break;
            case 65561:
                retCode = 14;
                break;
            case 65568:
                retCode = 1;
                break;
            case 65569:
                retCode = 17;
                break;
            case 65621:
                retCode = 57;
                break;
            case 65633:
                retCode = 5;
                break;
            case 65634:

                // When a policy exists, any remote-wipe requirement gives 57. Otherwise the result
                // is 7 when the unsupported-policy list is null and 8 when it is present. No
                // policy gives 0.
                if (mPolicy != null) {
                    LogTimber.tag("EasOperation").i("Unsupported policy: " + mPolicy.getProtocolPoliciesUnsupported());
                    bundle.setPolicy(mPolicy);

                    if (mPolicy.getRequireRemoteWipe()) {
                        LogTimber.tag("EasOperation").i("Policy has remote wipe !");
                        retCode = 57;
                    } else if (mPolicy.getRequireAccountOnlyRemoteWipe()) {
                        LogTimber.tag("EasOperation").i("Policy has account only remote wipe !");
                        retCode = 57;
                    } else {
                        if (mPolicy.getProtocolPoliciesUnsupported() == null) {
                            retCode = 7;
                        } else {
                            retCode = 8;
                        }
                    }
                } else {
                    retCode = 0;
                }
                break;
            case 65635:
                retCode = 8;
                // The policy is attached even when mPolicy is null.
                bundle.setPolicy(mPolicy);
                break;
            case 65636:
                retCode = 9;
                break;
            case 65639:
                retCode = 13;
                break;
            case 65640:
                retCode = 16;
                break;
            case 65641:
                retCode = 53;
                break;
            case 65648:
                retCode = 56;
                break;
            case 65651:
                retCode = 58;
                break;
            case 65656:
                // Marked as provision content failure but mapped to 0, the same value as unmapped
                // codes.
                LogTimber.tag("EasOperation").w("Provision has invalid content !");
                retCode = 0;
                break;
            case 65687:
                retCode = 18;
                break;
            case 65694:
                retCode = 67;
                break;
            default:
                // Any code not listed above, for example 65691 or a raw HTTP status, gives 0.
                retCode = 0;
                break;
        }

        // output machine code.
        bundle.setPrimaryEmail(mPrimaryEmailAddress);
        bundle.setResultCode(retCode);
    }
}
