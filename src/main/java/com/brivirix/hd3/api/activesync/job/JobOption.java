/*
 * Sends an ActiveSync OPTIONS request and turns the reply headers into an OptionResult holding the
 * protocol version, the server version and which commands the server advertises. The constructor
 * checks the credentials and host, then packs every connection setting into one Properties set.
 * makeupEASCommand builds a CommandOptions over an HTTP client made from those properties.
 * runInternal sends the command held in mCommand and passes the reply to handleResponse, which
 * fills the result field. A redirect may be followed once by rewriting Host, and any failure is
 * stored in the exception field and rethrown wrapped; callers read the getters afterwards.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandOptions;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseOptions;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxConnectionUtils;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.MessagingException;
import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.model.OptionResult;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.platform.cypher.SecureString;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class JobOption extends Job {
    private static final String TAG = "JobOption";
    private final Context context;

    /**
     * Set only when runInternal follows a redirect, before the retried reply is handled, so
     * handleResponse can copy it into the result.
     */
    private String redirectedAddress;
    /**
     * Replaced by a fresh OptionResult on each handleResponse call, so after a redirect retry it
     * holds only the retried reply; null if no reply was handled.
     */
    private OptionResult result;
    /**
     * Connection settings built once in the constructor; used whenever makeupEASCommand or
     * runInternal get null properties, and its Host is rewritten by a followed redirect in that
     * case.
     */
    private Properties properties;
    /**
     * Non-null after runInternal means that call ended by throwing EasCommonException built from
     * this value.
     */
    private Exception exception;
    private String emailAddress;

    /**
     * Checks run before any field is set. Bearer auth needs both auth strings non-empty. Any other
     * auth type needs either a client certificate alias, or both user and password. The host must
     * be non-empty. Each failed check throws MessagingException with the same code; for example
     * authType "Basic" with user "a", an empty password and no alias fails the basic check.
     */
    public JobOption(Context context, CommandNotifier notifier, String user, SecureString password, String hostAddress,
                     int port, boolean useSSL, boolean useTrustSSL, boolean useSNI, String clientCertAlias,
                     String useDefaultAgentValue, String deviceIdOrAgent, String clientIp,
                     String authType, SecureString authStringA, SecureString authStringB,
                     String emailAddress, DomainFactory factory) throws MessagingException {
        super(context, factory, notifier);

        // Modern Auth for ActiveSync (Bearer Auth)
        if ("Bearer".equals(authType)) {
            if (TextUtils.isEmpty(authStringA) || TextUtils.isEmpty(authStringB)) {
                LogTimber.tag(TAG).e("invalid modern auth params.");
                throw new MessagingException(65633);
            }
        } else {
            // 기본인증
            if (!TextUtils.isEmpty(clientCertAlias) || (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password))) {
                // ok.
            } else {
                LogTimber.tag(TAG).e("invalid basic auth params.");
                throw new MessagingException(65633);
            }
        }

        if (TextUtils.isEmpty(hostAddress)) {
            LogTimber.tag(TAG).e("host address missing !");
            throw new MessagingException(65633);
        }

        this.context = context;
        this.emailAddress = emailAddress;

        // useDefaultAgentValue and deviceIdOrAgent fill the userAgent and userAgentExtra
        // parameters, so they are stored under the UserAgent and UserAgentExtra keys.
        properties = getAccountProperty(hostAddress, user, password, port, useSSL,
                useTrustSSL, useSNI, clientCertAlias, useDefaultAgentValue, deviceIdOrAgent, clientIp,
                authType, authStringA, authStringB);
    }

    /**
     * Keys that are always written get an empty string for null input, because Properties rejects
     * null values, and T or F for booleans. Port, UserAgent, UserAgentExtra and IP are added only
     * when set, so a port of 0 leaves Port absent. The password and both auth strings are stored
     * as plain strings here.
     */
    private Properties getAccountProperty(String hostAddress, String user, SecureString password, int port,
                                          boolean useSSL, boolean useTrustSSL, boolean useSNI, String clientCertAlias,
                                          String userAgent, String userAgentExtra, String clientIp,
                                          String authType, SecureString authStringA, SecureString authStringB) {
        Properties prop = new Properties();
        prop.setProperty("Host", hostAddress == null ? "" : hostAddress);
        prop.setProperty("User", user == null ? "" : user);
        prop.setProperty("Password", password == null ? "" : password.toInsecureString());
        prop.setProperty("UseSSL", useSSL ? "T" : "F");
        prop.setProperty("UseTrustSSL", useTrustSSL ? "T" : "F");
        prop.setProperty("useSNI", useSNI ? "T" : "F");
        prop.setProperty("ClientCertAlias", clientCertAlias == null ? "" : clientCertAlias);

        if (port != 0) {
            prop.setProperty("Port", String.valueOf(port));
        }
        if (!TextUtils.isEmpty(userAgent)) {
            prop.setProperty("UserAgent", userAgent);
        }
        if (!TextUtils.isEmpty(userAgentExtra)) {
            prop.setProperty("UserAgentExtra", userAgentExtra);
        }
        if (!TextUtils.isEmpty(clientIp)) {
            prop.setProperty("IP", clientIp);
        }

        prop.setProperty("authScheme", TextUtils.isEmpty(authType) ? "" : authType);
        prop.setProperty("authExtra1", TextUtils.isEmpty(authStringA) ? "" : authStringA.toInsecureString());
        prop.setProperty("authExtra2", TextUtils.isEmpty(authStringB) ? "" : authStringB.toInsecureString());
        return prop;
    }

    // Copy of the properties with credentials masked, for logging only.
    private static String toLogString(Properties prop) {
        Properties masked = new Properties();
        masked.putAll(prop);
        for (String key : new String[]{"Password", "authExtra1", "authExtra2"}) {
            if (masked.containsKey(key)) {
                masked.setProperty(key, "***");
            }
        }
        return masked.toString();
    }

    @Override
    public boolean isTrySyncAtException(Exception e) {
        return false;
    }

    @Override
    public int parseElement(TopLevelElement topElement) throws EASResponseException {
        return 0;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties properties)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException,
            NxHttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException,
            IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // Logging goes through toLogString so the password and auth strings are masked in this
        // line.
        LogTimber.tag(TAG).v("incoming properties: %s", properties == null ? "empty" : toLogString(properties));

        // A null argument falls back to the constructor-built set, which is then handed to the
        // HTTP client factory.
        if (properties == null) {
            properties = this.properties;
            LogTimber.tag(TAG).v("properties is replaced to %s", toLogString(properties));
        }

        EASCommandBase command = new CommandOptions(
                mNetworkManager.createHttpClient(properties),
                getFileManager()
        );

        return command;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        ResponseOptions oResponse = (ResponseOptions) response;
        assert oResponse != null;

        int statusCode = response.getStatusLine().getStatusCode();
        // The result is created before the status check, so a non-200 reply still leaves a result,
        // holding only its HTTP status code with no version or command flags.
        result = new OptionResult();

        // 서버에서 받은 데이터를 가지고 계산.
        NxConnectionHeader[] headers = oResponse.getAllHeaders();

        LogTimber.tag(TAG).d("== OPTIONS RESULT ==");
        for (NxConnectionHeader header : headers) {
            String v = header.toString();
            LogTimber.tag(TAG).d(v);
        }
        LogTimber.tag(TAG).d("====================");

        // Returns 0 rather than throwing, so runInternal completes normally for a non-200 reply
        // and callers must read the status code from the result.
        if (statusCode != 200) {
            // 상세에러 정보를 저장해서 보여줌
            result.setStatusCode(statusCode);

            // 200이 아닌 경우
            return 0;
        }

        // On 200 the stored code becomes 0, so a successful exchange reports 0 in the result, not
        // 200.
        statusCode = 0;

        if (!TextUtils.isEmpty(redirectedAddress)) {
            // 리다이렉션이 되었음.
            result.setRedirectAddress(redirectedAddress);
        }

        // All headers are folded into one JSON object; its text is stored as extra data and also
        // drives the server-type check below.
        JSONObject json = NxConnectionUtils.convertToJson(headers);
        String extraData = json.toString();
        result.setExtraData(extraData);

        // 2nd : Parsing the headers
        boolean restricted = isRestrictedProtocol(extraData, properties.getProperty("Host", "-unknown-"));
        // Whether the server counts as restricted changes which version getVersion picks from the
        // reply.
        String protocolVersion = oResponse.getVersion(restricted);
        // An empty version is reported to the crash reporter, but processing goes on, so the
        // result may carry an empty or null protocol version.
        if (TextUtils.isEmpty(protocolVersion)) {
            String message = String.format(Locale.US, "EAS supported version detection failed ! restricted ? %b, %s", restricted, extraData);
            LogTimber.tag(TAG).e(message);
            // EAS 프로토콜 버전이 null 일인 경우가 나오면 안된다.
            mCrashReporterManager.sendException(new Exception(message));
        }
        result.setProtocolVersion(protocolVersion);

        // set SA Version
        result.setServerAsVersion(oResponse.getSAVersion());

        // set Supported Version
        result.setProtocolVersionServerSupported(oResponse.getVersionServerSupported());

        // provision 검사
        String protocolCommands = oResponse.getProtocolCommands();
        // Each check is a case-insensitive substring test of the advertised command list against a
        // command's description; a flag is set to "T" only on a match and otherwise keeps
        // OptionResult's default. The folder-operations flag needs any one of create, delete or
        // update.
        if (protocolCommands != null) {
            if (protocolCommands.toUpperCase().contains(EASCommandBase.EASCommand.PROVISION.description().toUpperCase())) {
                result.setUseProvision("T");
            }

            if (protocolCommands.toUpperCase().contains(EASCommandBase.EASCommand.SETTINGS.description().toUpperCase())) {
                result.setUseSetting("T");
            }

            if (protocolCommands.toUpperCase().contains(EASCommandBase.EASCommand.PING.description().toUpperCase())) {
                result.setUsePing("T");
            }

            if (protocolCommands.toUpperCase().contains(EASCommandBase.EASCommand.FIND.description().toUpperCase())) {
                result.setUseFind("T");
            }

            if (protocolCommands.toUpperCase().contains(EASCommandBase.EASCommand.FOLDER_CREATE.description().toUpperCase())
                    || protocolCommands.toUpperCase().contains(EASCommandBase.EASCommand.FOLDER_DELETE.description().toUpperCase())
                    || protocolCommands.toUpperCase().contains(EASCommandBase.EASCommand.FOLDER_UPDATE.description().toUpperCase())) {
                result.setUseFolderOps("T");
            }
        }

        result.setStatusCode(statusCode);
        return 0;
    }

    /**
     * True only when ServerType classifies the header JSON and host as ExchangeCloneRestricted;
     * every other type gives false.
     */
    private boolean isRestrictedProtocol(String json, String hostAddress) {
        boolean ret = false;

        ServerType.ExtraData data = ServerType.getTypeData(json, hostAddress);
        String type = data.getType();
        if (ServerType.ExchangeCloneRestricted.getType().equals(type)) {
            // clone 서버이면서 사설 등록된 경우
            ret = true;
        }
        return ret;
    }

    /**
     * Null until handleResponse has run at least once.
     */
    public OptionResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public String getRedirectedAddress() {
        return redirectedAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    protected int runInternal(AccountEntity account, Properties properties) throws EasCommonException {

        EASRequest request = null;
        EASResponse response = null;
        int statusCode = 0;

        LogTimber.tag(TAG).v("runInternal() account: %s, properties: %s",
                account == null ? "-" : account.toString(),
                properties == null ? "-" : toLogString(properties));

        // An address on the account wins over the one given to the constructor, and the field is
        // overwritten with the choice.
        emailAddress = getEmailAddress(account, emailAddress);

        try {
            request = mCommand.getRequest();
            response = mCommand.sendCommand(null, mNotifier);
            statusCode = handleResponse(request, response);
        } catch (Exceptions.RedirectException e) {
            LogTimber.tag(TAG).i("Redirected. [%s]", e.getRedirectString());
            if (mRestrictionRepository.canURLRedirection()) {
                // set redirected address
                redirectedAddress = Exceptions.RedirectException.checkAutodiscoverRedirectHostAddressOnly(e.getRedirectString());
                // The caller's properties, or the stored set when none were passed, are modified,
                // so the new host stays in place after this call returns.
                if (properties == null) {
                    properties = this.properties;
                }
                properties.setProperty("Host", redirectedAddress);
                try {
                    // prepareCommand replaces mCommand so the retry does not reuse the command
                    // built for the original host.
                    mCommand = prepareCommand(properties);
                    request = mCommand.getRequest();
                    response = mCommand.sendCommand(null, mNotifier);
                    statusCode = handleResponse(request, response);
                } catch (Exception e1) {
                    LogTimber.tag(TAG).wtf(e1, "Exception in OPTIONS (retry).\n");
                    exception = e1;
                }
            } else {
                LogTimber.tag(TAG).w("redirection not allowed by compliance restriction on %s", emailAddress);
                exception = new NxHttpResponseException(65691, "redirection disabled");

            }
        } catch (Exception e) {
            // Every other failure of the first attempt, including errors thrown by handleResponse,
            // is stored here and rethrown below.
            exception = e;
        }

        if (exception != null) {
            LogTimber.tag(TAG).wtf(exception, "OPTIONS failed.\n");
            throw new EasCommonException(mContext, TAG, exception);
        }

        return statusCode;
    }

    /**
     * A null account, or one with an empty address, falls back to optional, which may itself be
     * null; for example an account address of "" with optional "x" returns "x".
     */
    private String getEmailAddress(AccountEntity account, String optional) {
        String ret = null;

        if (account != null && !TextUtils.isEmpty(account.getEmailAddress())) {
            ret = account.getEmailAddress();
            LogTimber.tag(TAG).v("email address on account : %s", ret);
        } else {
            ret = optional;
            LogTimber.tag(TAG).v("email address on optional email address : %s", ret);
        }

        return ret;
    }
}
