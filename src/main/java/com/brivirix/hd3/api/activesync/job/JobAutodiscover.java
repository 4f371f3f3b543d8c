/*
 * Finds the ActiveSync server settings for an account by sending Autodiscover requests to a series
 * of candidate hosts, falling back to a DNS SRV record when none answers usefully. run calls
 * tryAutodiscover, which, for one email address, tries the domain and its autodiscover subdomain,
 * then a plain-HTTP redirect probe, then SRV targets. It recurses whenever a response names a
 * different email address. Each address gets a TryParams built by prepare, whose Properties
 * autodiscoverDefault rewrites per host before building and sending a CommandAutodiscover. SRV
 * records found at any recursion level collect in one list that run may use as a last resort.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.command.CommandAutodiscover;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseAutodiscover;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.AcceptableResponseSchemaElement;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.AutoDiscoverElement;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.EmailAddressElement;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.RedirectElement;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.RequestElement;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.ServerElement;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.UserElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.api.dns.NxDnsLookup;
import com.brivirix.hd3.api.dns.SRVRecord;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.DNSManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.manager.UserAgentManager;
import com.brivirix.hd3.domain.model.AutoDiscoverItem;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.IAutodiscoverMethod;
import com.brivirix.hd3.domain.platform.cypher.SecureStringKt;
import com.brivirix.hd3.domain.repository.HostAuthRepository;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Holds one discovery job; the credentials in params are checked once in the constructor and read
 * again whenever properties or a HostAuthEntity are built.
 */
public class JobAutodiscover {
    private final static String TAG = "JobAutodiscover";

    private DNSManager dnsManager;
    private ComplianceManager complianceManager;
    private UserAgentManager userAgentManager;
    private NetworkManager networkManager;
    private FileManager fileManager;
    private HostAuthRepository hostAuthRepository;
    private final Context context;
    private final CommandNotifier notifier;
    /**
     * Source of the account's address and credentials; isModernAuthentication decides the auth
     * scheme in getAccountProperty, getHostAuthFromMobileSyncElement and run.
     */
    private IAutodiscoverMethod params;
    /**
     * When true, the login user is the whole email address instead of the part before '@'; this
     * applies to every address tried, redirected ones included.
     */
    private boolean useFullName;

    /**
     * Rejects missing credentials before any field is set: modern authentication needs only a
     * non-empty token, while legacy needs both an email address and a password. Either failure
     * throws IllegalArgumentException, so a constructed job always has the credentials its mode
     * reads later.
     */
    public JobAutodiscover(Context context, CommandNotifier notifier,
                           IAutodiscoverMethod params, boolean useFullName,
                           DomainFactory domainFactory) {
        if (params.isModernAuthentication()) {
            if (TextUtils.isEmpty(params.getModernAuthToken())) {
                throw new IllegalArgumentException("login param is empty. modern authentication");
            }
        } else {
            if (TextUtils.isEmpty(params.getEmailAddress())
                    || TextUtils.isEmpty(params.getPassword())) {
                throw new IllegalArgumentException("login param is empty. legacy");
            }
        }

        this.context = context;
        this.notifier = notifier;
        this.params = params;
        this.useFullName = useFullName;

        dnsManager = domainFactory.getDnsManager();
        complianceManager = domainFactory.getComplianceManager();
        userAgentManager = domainFactory.getUserAgentManager();
        networkManager = domainFactory.getNetworkManager();
        hostAuthRepository = domainFactory.getHostAuthRepository();
        fileManager = domainFactory.getFileManager();
    }

    /**
     * Outcome of one discovery attempt, in one of three shapes: hostAuth set (success), only
     * redirectEmailAddress set (the server named another address), or nothing set (failure).
     * displayName and redirectLoginEmailAddress are filled in afterwards by
     * updateAutodiscoverResultFromUserElement, and only on success.
     */
    private static class AutodiscoverResult {
        HostAuthEntity hostAuth;
        String redirectEmailAddress;
        String displayName;
        String redirectLoginEmailAddress;

        private AutodiscoverResult() {
            this.hostAuth = null;
            this.redirectEmailAddress = null;
            this.displayName = null;
            this.redirectLoginEmailAddress = null;
        }

        public AutodiscoverResult(HostAuthEntity hostAuth) {
            this.hostAuth = hostAuth;
            this.redirectEmailAddress = null;
            this.displayName = null;
            this.redirectLoginEmailAddress = null;
        }

        public AutodiscoverResult(String redirectEmailAddress) {
            this.hostAuth = null;
            this.redirectEmailAddress = redirectEmailAddress;
            this.displayName = null;
            this.redirectLoginEmailAddress = null;
        }

        public HostAuthEntity getHostAuth() {
            return hostAuth;
        }

        public String getRedirectEmailAddress() {
            return redirectEmailAddress;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getRedirectLoginEmailAddress() {
            return redirectLoginEmailAddress;
        }

        /**
         * Success depends on hostAuth alone, so a redirect-only result counts as failure.
         */
        public boolean isSuccess() {
            return hostAuth != null;
        }
    }

    /**
     * Per-address bundle that is reused for every host tried for that address. Its properties are
     * mutated in place by changeHostUrl and makeCommand, so each request sees whatever Host and
     * UseRedirectUrl were set last.
     */
    class TryParams {
        String emailAddress;
        String domain;
        String user;
        Properties properties;
        TopLevelElement elements;
    }

    private TryParams prepare(String emailAddress, boolean useFullName) {
        int p = indexDomainName(emailAddress);
        TryParams tryParams = new TryParams();
        tryParams.emailAddress = emailAddress;
        tryParams.domain = getDomain(emailAddress, p);
        tryParams.user = (useFullName ? emailAddress : getName(emailAddress, p));
        tryParams.properties = getAccountProperty(
                params, tryParams, userAgentManager.getDefaultUserAgent(), "");
        tryParams.elements = makeElement(emailAddress);

        return tryParams;
    }

    static int indexDomainName(String userName) throws IllegalArgumentException {
        int p = userName.indexOf('@');
        if (p < 0) {
            throw new IllegalArgumentException("invalid email address");
        }
        return p;
    }

    static String getName(String userName, int p) {
        return userName.substring(0, p);
    }

    /**
     * Returns everything after p, so "user@" yields an empty domain.
     */
    static String getDomain(String userName, int p) {
        return userName.substring(p + 1);
    }

    /**
     * Builds the connection settings that networkManager.createHttpClient receives. Modern
     * authentication sends a Bearer scheme with the token in authExtra2, the email address as User
     * and an empty Password. Legacy sends tryParams.user and the real password. prepare passes ""
     * as userAgentExtra, so UserAgentExtra is always set on that path.
     */
    private Properties getAccountProperty(IAutodiscoverMethod params,
                                          TryParams tryParams,
                                          String userAgent, String userAgentExtra) {
        Properties p = new Properties();
        p.setProperty("EmailAddress", tryParams.emailAddress);
        if (params.isModernAuthentication()) {
            LogTimber.tag(TAG).v("prepare Modern authentication.", new Object[0]);
            p.setProperty("authScheme", "Bearer");
            p.setProperty("authExtra2", params.getModernAuthToken().toInsecureString());
            p.setProperty("User", tryParams.emailAddress);
            p.setProperty("Password", "");
        } else {
            LogTimber.tag(TAG).v("prepare Legacy(Basic) authentication.", new Object[0]);
            p.setProperty("User", tryParams.user);
            p.setProperty("Password", params.getPassword().toInsecureString());
        }
        p.setProperty("UserAgent", userAgent);
        if (userAgentExtra != null) {
            p.setProperty("UserAgentExtra", userAgentExtra);
        }
        // The protocol version is fixed at 12.0 for every discovery request, whatever version the
        // account later uses.
        p.setProperty("MS-ASProtocolVersion", EASVersion.EAS_12_0.toString());
        // SSL is always requested, with UseTrustSSL and useSNI both off; a plain-http host is
        // still reached through the Host property set later.
        p.setProperty("UseSSL", "T");
        p.setProperty("UseTrustSSL", "F");
        p.setProperty("useSNI", "F");

        LogTimber.tag(TAG).v("authentication properties prepared", new Object[0]);

        return p;
    }

    /**
     * Wraps the address as an AutoDiscover request asking for the 2006 mobile-sync response
     * schema; the same element is reused for every host tried for this address.
     */
    static AutoDiscoverElement makeElement(String userName) {
        EmailAddressElement addr = new EmailAddressElement(userName);
        RequestElement re = new RequestElement(addr,
                AcceptableResponseSchemaElement.AUTODISCOVER_MOBILE_SYNC_RESPONSE_SCHEMA_2006);
        AutoDiscoverElement req = new AutoDiscoverElement(re);

        return req;
    }

    /**
     * Used for the first request to each host. Setting UseRedirectUrl to "" clears any redirect
     * URL a previous call to the two-argument overload left in the shared properties, so that URL
     * is not reused for the next host.
     */
    EASCommandBase makeCommand(final TryParams tryParams)
            throws NxHttpResponseException, Exception {
        EASCommandBase command;

        tryParams.properties.setProperty("UseRedirectUrl", "");
        try {
            command = new CommandAutodiscover(
                    networkManager.createHttpClient(tryParams.properties),
                    fileManager,
                    (AutoDiscoverElement) tryParams.elements);
        } catch (NxHttpResponseException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }

        return command;
    }

    /**
     * Used after the server answers with a redirect. The redirect URL goes through
     * checkAutodiscoverRedirectHost and its result is stored as UseRedirectUrl before the HTTP
     * client is created from the properties. The asserts run only when Java assertions are
     * enabled.
     */
    EASCommandBase makeCommand(final TryParams tryParams, final String redirectUrl)
            throws NxHttpResponseException, Exception {
        assert tryParams.properties != null;
        assert tryParams.elements != null;

        EASCommandBase command;

        tryParams.properties
                .setProperty("UseRedirectUrl",
                        Exceptions.RedirectException.checkAutodiscoverRedirectHost(redirectUrl));
        try {
            command = new CommandAutodiscover(
                    networkManager.createHttpClient(tryParams.properties),
                    fileManager,
                    (AutoDiscoverElement) tryParams.elements);
        } catch (NxHttpResponseException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
        return command;
    }

    /**
     * Returns a HostAuthEntity for the first response whose MOBILE_SYNC server has a URL, or null
     * when responseElements is null or none has one. The URL is lowercased first, so the scheme
     * test in isHttps is effectively case-insensitive. An https URL gives port 443 and flags 4 | 1
     * = 5; any other URL gives port 80 and flags 4.
     */
    private HostAuthEntity getHostAuthFromMobileSyncElement(ResponseElement[] responseElements,
                                                            TryParams tryParams) {
        if (responseElements != null) {
            for (ResponseElement response : responseElements) {
                ServerElement server = response.getServer(TypeElement.MOBILE_SYNC);
                if (server == null) {
                    continue;
                }
                // Re-checks the type of the server returned for the MOBILE_SYNC lookup and skips
                // any entry whose type differs.
                if (TypeElement.MOBILE_SYNC != server.mType) {
                    continue;
                }
                if (server.mUrl != null) {
                    String mobileSync = server.mUrl.value().toLowerCase();
                    LogTimber.tag(TAG).i("AutoDiscover MobileSync: %s", mobileSync);
                    HostAuthEntity hostAuth = hostAuthRepository.createEmptyHostAuth();
                    // Only the value returned by checkAutodiscoverAddressOnly is stored as the
                    // address; autodiscoverDefault treats an empty address as a failed host.
                    hostAuth.setAddress(
                            Exceptions.RedirectException.checkAutodiscoverAddressOnly(mobileSync));
                    hostAuth.setLoginId(tryParams.user);
                    if (params.isModernAuthentication()) {
                        hostAuth.setPassword(SecureStringKt.toSecureString(""));
                        hostAuth.setType("Bearer");
                        hostAuth.setExtra2(params.getModernAuthToken());
                    } else {
                        // A missing or empty legacy password is stored as an empty secure string,
                        // never null.
                        hostAuth.setPassword(TextUtils.isEmpty(params.getPassword()) ? SecureStringKt.toSecureString("") : params.getPassword());
                        hostAuth.setType("");
                        hostAuth.setExtra2(SecureStringKt.toSecureString(""));
                    }
                    hostAuth.setPort(isHttps(mobileSync) ? 443 : 80);
                    hostAuth.setProtocol("eas");
                    int flag_use_ssl = isHttps(mobileSync) ? 1 : 0;
                    hostAuth.setFlags(4 | flag_use_ssl);
                    return hostAuth;
                }
            }
        }
        return null;
    }

    /**
     * Must be called only after autodiscoverResult.hostAuth is set, since every user element
     * dereferences it. Every response with a User element is visited, so later ones overwrite
     * displayName and the temp email address. If no address came from the server, the tried
     * address is used instead, so the temp address ends up non-empty after the first user element.
     */
    private void updateAutodiscoverResultFromUserElement(ResponseElement[] responseElements, TryParams tryParams, boolean isRedirectedEmailAddress, AutodiscoverResult autodiscoverResult) {
        if (responseElements != null) {
            for (ResponseElement responseElement : responseElements) {
                UserElement user = responseElement.getUser();
                if (user == null) {
                    continue;
                }

                if (user.mDisplayName != null && !TextUtils.isEmpty(user.mDisplayName.value())) {
                    LogTimber.tag(TAG).v("Autodiscover::User::DisplayName = %s",
                            user.mDisplayName.value());
                    autodiscoverResult.displayName = user.mDisplayName.value();
                }

                if (user.mEmailAddress != null && !TextUtils.isEmpty(user.mEmailAddress.value())) {
                    autodiscoverResult.hostAuth.setTempEmailAddress(user.mEmailAddress.value());
                    LogTimber.tag(TAG).v("Autodiscover::User::EmailAddress = %s",
                            autodiscoverResult.hostAuth.getTempEmailAddress());
                }

                if (TextUtils.isEmpty(autodiscoverResult.hostAuth.getTempEmailAddress())) {
                    autodiscoverResult.hostAuth.setTempEmailAddress(tryParams.emailAddress);
                    LogTimber.tag(TAG).v("TryParams::EmailAddress = %s",
                            autodiscoverResult.hostAuth.getTempEmailAddress());
                }

                // Only results reached through a server-named address get
                // redirectLoginEmailAddress; run passes it on, so it stays null when no recursion
                // happened.
                if (isRedirectedEmailAddress) {
                    autodiscoverResult.redirectLoginEmailAddress =
                            autodiscoverResult.hostAuth.getTempEmailAddress();
                    if (TextUtils.isEmpty(autodiscoverResult.redirectLoginEmailAddress)) {
                        autodiscoverResult.redirectLoginEmailAddress = tryParams.user;
                    }
                    LogTimber.tag(TAG).v("Autodiscover::RedirectLoginEmailAddress = %s",
                            autodiscoverResult.redirectLoginEmailAddress);
                }
            }
        }
    }

    /**
     * Returns the first non-empty Redirect value across all responses, or null if there is none.
     */
    private String getRedirectEmailAddressFromRedirectElement(ResponseElement[] responseElements) {
        if (responseElements != null) {
            for (ResponseElement responseElement : responseElements) {
                RedirectElement redirect = responseElement.getRedirect();
                if (redirect == null) {
                    continue;
                }

                String redirectEmailAddress = redirect.value();
                if (!TextUtils.isEmpty(redirectEmailAddress)) {
                    LogTimber.tag(TAG).i("AutoDiscover Redirect: %s", redirectEmailAddress);
                    return redirectEmailAddress;
                }
            }
        }
        return null;
    }

    /**
     * The prefix test is case-sensitive; the only callers pass a URL that was already lowercased.
     */
    private boolean isHttps(String url) {
        if (url.startsWith("https")) {
            return true;
        }
        return false;
    }

    /**
     * Entry point. Compliance policy decides once whether any redirection is followed, and that
     * flag is passed down through every recursion. The list starts empty and collects SRV records
     * from every level of tryAutodiscover.
     */
    public AutoDiscoverItem run() {
        boolean enableRedirection = complianceManager.canURLRedirection();
        if (!enableRedirection) {
            LogTimber.tag(TAG).w(
                    "redirection method disabled by compliance restriction on %s",
                    params.getEmailAddress());
        }

        List<SRVRecord> list = new ArrayList<>();
        AutodiscoverResult autodiscoverResult = tryAutodiscover(params.getEmailAddress(),
                false, enableRedirection, list, 0);

        HostAuthEntity hostAuth = autodiscoverResult.getHostAuth();
        String displayName = autodiscoverResult.getDisplayName();
        String redirectLoginEmailAddress = autodiscoverResult.getRedirectLoginEmailAddress();

        // The SRV fallback is used only for legacy authentication. It picks one record through
        // NxDnsLookup.getHighServiceAvailability, and a null pick leaves hostAuth null.
        if (hostAuth == null && !params.isModernAuthentication()) {
            SRVRecord srv = NxDnsLookup.getHighServiceAvailability(list);
            if (srv != null) {
                LogTimber.tag(TAG).i("host auth generated by srv record.");
                hostAuth = buildFromSrvRecord(srv);
            }
        }

        // With a null hostAuth, the code is non-zero and displayName and redirectLoginEmailAddress
        // are null as well, because they are set only on success.
        int code = hostAuth == null ? 65637 : 0;

        return new AutoDiscoverItem(code, hostAuth, displayName, redirectLoginEmailAddress);
    }

    /**
     * Runs the three discovery methods in order for one address. Each later method runs only while
     * no hostAuth has been found. A server-named address replaces the current result with the
     * recursive result for that address, so a failed recursion lets the next method run for the
     * original domain. Try #3 runs even when redirection is disabled.
     */
    private AutodiscoverResult tryAutodiscover(String emailAddress,
                                               boolean isRedirectedEmailAddress,
                                               boolean enableRedirection,
                                               List<SRVRecord> list,
                                               int deep) {
        // tryIndex keeps the entry depth for the end log, because deep is incremented by each
        // recursion below.
        int tryIndex = deep;
        LogTimber.tag(TAG).d("tryAutodiscover. start #%d [%s], %b, %d",
                tryIndex, emailAddress, enableRedirection, list.size());

        AutodiscoverResult autodiscoverResult = null;

        // Caps recursion: a chain of redirect addresses starting at 0 reaches deep = 7 on the
        // eighth call, which returns an empty result. One call can increment deep up to three
        // times, once per method.
        if (deep > 6) {
            LogTimber.tag(TAG).e("redirect loop count over !");
            return new AutodiscoverResult();
        }

        // prepare throws IllegalArgumentException for an address without '@', including a redirect
        // address that came from a server; the exception propagates out of run.
        final TryParams tryParams = prepare(emailAddress, useFullName);

        List<String> hostNameList;
        String redirectHost;

        // try #1 : the domain itself and its autodiscover subdomain
        hostNameList = getRequiredDomainList(tryParams.domain, false);
        autodiscoverResult = autodiscoverDefault(hostNameList, isRedirectedEmailAddress, enableRedirection, tryParams);
        if (enableRedirection && autodiscoverResult.getRedirectEmailAddress() != null) {
            autodiscoverResult = tryAutodiscover(autodiscoverResult.getRedirectEmailAddress(), true, enableRedirection, list, ++deep);
        }

        // try #2 : http redirection
        if (autodiscoverResult.getHostAuth() == null && enableRedirection) {
            // Only autodiscover.<domain> is probed, and only get(0) is used.
            hostNameList = getRequiredDomainList(tryParams.domain, true);
            redirectHost = tryHTTPRedirect(hostNameList.get(0));
            // The redirect came over plain HTTP, so the credentials follow it only within the
            // mail domain.
            if (redirectHost != null && (redirectHost.equalsIgnoreCase(tryParams.domain)
                    || redirectHost.toLowerCase(Locale.ROOT).endsWith("." + tryParams.domain.toLowerCase(Locale.ROOT)))) {
                // Replaces the candidates with the redirect host alone, so only that host is
                // queried in this method.
                hostNameList.clear();
                hostNameList.add(redirectHost);

                autodiscoverResult = autodiscoverDefault(hostNameList, isRedirectedEmailAddress, enableRedirection, tryParams);
                if (enableRedirection && autodiscoverResult.getRedirectEmailAddress() != null) {
                    autodiscoverResult = tryAutodiscover(autodiscoverResult.getRedirectEmailAddress(), true, enableRedirection, list, ++deep);
                }
            }
        }

        // try #3 : use DNS SRV record
        if (autodiscoverResult.getHostAuth() == null) {
            // hostNameList still holds the hosts from try #1 or try #2, so it is cleared before
            // the SRV targets are added. Each record also goes into the shared list so that run
            // can fall back to it. A null lookup leaves the list empty, and autodiscoverDefault
            // then returns an empty result without sending anything.
            List<SRVRecord> records = getDNSSRVRecords(tryParams.domain);
            hostNameList.clear();
            if (records != null) {
                for (SRVRecord r : records) {
                    hostNameList.add(r.getTarget());
                    list.add(r);
                }
            }
            autodiscoverResult = autodiscoverDefault(hostNameList, isRedirectedEmailAddress, enableRedirection, tryParams);
            if (enableRedirection && autodiscoverResult.getRedirectEmailAddress() != null) {
                autodiscoverResult = tryAutodiscover(autodiscoverResult.getRedirectEmailAddress(), true, enableRedirection, list, ++deep);
            }
        }

        LogTimber.tag(TAG).d("tryAutodiscover. end. #%d [%s]", tryIndex, emailAddress);
        return autodiscoverResult;
    }

    /**
     * Builds an entry from DNS alone, with no login or password set. The port comes from the
     * record, and the flags are fixed at 5, the value an https URL produces in
     * getHostAuthFromMobileSyncElement.
     */
    private HostAuthEntity buildFromSrvRecord(SRVRecord srv) {
        HostAuthEntity hostAuth = hostAuthRepository.createEmptyHostAuth();
        hostAuth.setAddress(srv.getTarget());
        hostAuth.setPort(srv.getPort());
        hostAuth.setFlags(5);
        hostAuth.setProtocol("eas");
        return hostAuth;
    }

    /**
     * Any lookup exception is printed and turned into null, which tryAutodiscover treats as "no
     * targets".
     */
    private List<SRVRecord> getDNSSRVRecords(final String domain) {
        NxDnsLookup lookup = new NxDnsLookup(dnsManager, domain);
        List<SRVRecord> list = null;
        try {
            LogTimber.tag(TAG).i("query DNS for an SRV record...");
            list = lookup.lookupSRV("_autodiscover", "_tcp");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Sends a plain-HTTP GET to /autodiscover/autodiscover.xml without following redirects, with a
     * 6 s connect timeout and a 3 s read timeout. Only a 301, 302 or 303 status returns a value:
     * the host of the Location header. Every other status, and any exception, returns null, and
     * the connection is closed in every case.
     */
    private String tryHTTPRedirect(String serverAddress) {
        if (serverAddress != null) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("http://" + serverAddress + "/autodiscover/autodiscover.xml");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(false);
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(6000);

                LogTimber.tag(TAG).i("Attempting to contact the Autodiscover service using the HTTP redirect method...");
                conn.connect();
                int sc = conn.getResponseCode();
                if (sc == 301 || sc == 302 || sc == 303) {
                    String newServerAddress = conn.getHeaderField("Location");
                    LogTimber.tag(TAG).i("Autodiscover Redirect(%d) URL: %s", sc, newServerAddress);
                    // A missing Location header reaches getHostAddressFrom as null, which makes
                    // the URI constructor throw, so null comes back.
                    newServerAddress = getHostAddressFrom(newServerAddress);
                    return newServerAddress;
                }
            } catch (Exception ignorable) {
                LogTimber.tag(TAG).wtf(ignorable, "ignorable exception.\n");
            } finally {
                LogTimber.tag(TAG).d("HTTP redirect method. done.");
                if(conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }

    private static String getHostAddressFrom(String fullUrl) {
        try {
            URI uri = new URI(fullUrl);
            return uri.getHost();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Must be called before makeCommand, because the properties are handed to createHttpClient
     * there; it overwrites the host left by the previous candidate.
     */
    private void changeHostUrl(String hostUrl, TryParams tryParams) {
        tryParams.properties.setProperty("Host", hostUrl);
    }

    /**
     * Normal discovery gives ["example.com", "autodiscover.example.com"], tried in that order; the
     * HTTP-redirect probe gives only ["autodiscover.example.com"].
     */
    private List<String> getRequiredDomainList(String domain, boolean isHTTPRedirectTest) {
        List<String> requiredDomainList = Lists.newArrayList();
        if (isHTTPRedirectTest) {
            requiredDomainList.add("autodiscover." + domain);
        } else { // normal autodiscover
            requiredDomainList.add(domain);
            requiredDomainList.add("autodiscover." + domain);
        }
        return requiredDomainList;
    }

    /**
     * Tries each host in order and stops at the first host that yields either a server URL or a
     * redirect email address; if every host fails, it returns an empty result. An HTTP error, any
     * other exception or a null response moves on to the next host.
     */
    private AutodiscoverResult autodiscoverDefault(List<String> hostNameList,
                                                   boolean isRedirectedEmailAddress,
                                                   boolean enableRedirection,
                                                   final TryParams tryParams) {
        for (String domainName : hostNameList) {
            changeHostUrl(domainName, tryParams);
            try {
                CommandAutodiscover commandAutodiscover;
                ResponseAutodiscover autodiscover = null;
                try {
                    commandAutodiscover = (CommandAutodiscover) makeCommand(tryParams);
                    autodiscover = commandAutodiscover.sendCommand(notifier);
                } catch (Exceptions.RedirectException e) {
                    if (enableRedirection) {
                        try {
                            LogTimber.tag(TAG).i(
                                    "Try redirected AutoDiscover: " + e.getRedirectString());
                            commandAutodiscover = (CommandAutodiscover) makeCommand(tryParams, e.getRedirectString());
                            autodiscover = commandAutodiscover.sendCommand(notifier);
                        } catch (Exceptions.RedirectException e1) {
                            LogTimber.tag(TAG).i(
                                    "Try redirected AutoDiscover(2): " + e1.getRedirectString());
                            commandAutodiscover = (CommandAutodiscover) makeCommand(tryParams, e1.getRedirectString());
                            autodiscover = commandAutodiscover.sendCommand(notifier);
                        }
                    } else {
                        LogTimber.tag(TAG).w(
                                "redirected [%s], but disabled by compliance restriction on %s",
                                e.getRedirectString(), tryParams.emailAddress);
                    }
                } catch (NxHttpResponseException e) {
                    int code = e.getStatusCode();
                    LogTimber.tag(TAG).d("failed to detect a server address. %d", code);
                    continue;
                } catch (Exception e) {
                    LogTimber.tag(TAG).wtf(e, "ignorable exception.\n");
                    continue;
                }

                if (autodiscover == null) {
                    LogTimber.tag(TAG).d("empty response.");
                    continue;
                }

                ResponseElement[] responseElements = autodiscover.getResponseElement();
                HostAuthEntity hostAuth = getHostAuthFromMobileSyncElement(responseElements, tryParams);

                // A response without a usable server URL may still name another email address.
                // That ends the host loop at once, so tryAutodiscover can recurse with the new
                // address.
                if (hostAuth == null || TextUtils.isEmpty(hostAuth.getAddress())) {
                    LogTimber.tag(TAG).d("failed to detect a server url.");
                    String redirectEmailAddress = getRedirectEmailAddressFromRedirectElement(responseElements);
                    if (!TextUtils.isEmpty(redirectEmailAddress)) {
                        return new AutodiscoverResult(redirectEmailAddress);
                    } else {
                        LogTimber.tag(TAG).d("failed to detect a redirect email address.");
                        continue;
                    }
                }

                // Only successful results get user details, matching the precondition of
                // updateAutodiscoverResultFromUserElement.
                AutodiscoverResult autodiscoverResult = new AutodiscoverResult(hostAuth);
                updateAutodiscoverResultFromUserElement(responseElements, tryParams, isRedirectedEmailAddress, autodiscoverResult);
                return autodiscoverResult;

            } catch (Exception e) {
                LogTimber.tag(TAG).wtf(e, "Exception in Autodiscover\n");
            }
        }

        return new AutodiscoverResult();
    }
}
