/*
 * Sends each request to one account's server over HttpURLConnection and hands back the status,
 * headers and body as an NxConnectionResponseBase. The constructor builds the AuthInfo once from
 * the Properties; every other call reads the same Properties object again, so later changes to it
 * reach execute, the URI and the Authorization header but not getAuth. execute opens the
 * connection (through a proxy when configured), adjusts TLS for https, gives the request a way to
 * disconnect it, writes any body under a write alarm, then reads the reply. The response's close
 * callback detaches the request and closes the body; a failure disconnects at once. Any 3xx reply
 * stores its Location in a shared volatile field that getRedirectLocation reads.
 */
package com.brivirix.hd3.api.base.http;

import android.text.TextUtils;
import android.util.Base64;

import com.brivirix.hd3.api.base.http.keymanager.NxApplicationKeyManager;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxEntity;
import com.brivirix.hd3.domain.http.NxHttpParams;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.model.AuthInfo;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The HTTP client of one account's server, over HttpURLConnection, set up from the account's
 * properties: Host, Port, UseSSL and UseTrustSSL ("T"/"F"), User and Password (Basic), or
 * authScheme "Bearer" with the token in authExtra2, DeviceId, DeviceType, X-MS-PolicyKey,
 * MS-ASProtocolVersion, UserAgent, UseProxy with ProxyHostUrl and ProxyHostPort, ClientCertAlias,
 * and UseRedirectUrl (the address an Autodiscover request is sent to instead). Replies of every
 * status are returned; redirects are not followed, their Location is kept.
 */
public class NxHttpClient implements IHttpClient {

    /**
     * Read timeout used when execute is given zero or a negative timeout.
     */
    private static final int DEFAULT_TIMEOUT = 60 * 1000;
    /**
     * Upper bound of the connect timeout; a shorter read timeout lowers it too.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    /**
     * Protocol version assumed when MS-ASProtocolVersion is absent.
     */
    private static final String DEFAULT_PROTOCOL_VERSION = "12.1";
    private static final String DEFAULT_DEVICE_TYPE = "Android";

    /**
     * Kept by reference and read on each call rather than copied into fields.
     */
    private final Properties mProperties;
    private final AuthInfo mAuth;
    /**
     * Written by execute and read by getRedirectLocation, possibly on another thread. It is only
     * overwritten by a 3xx reply, so it keeps the last redirect after later non-redirect replies.
     */
    private volatile String mRedirectLocation;

    public NxHttpClient(Properties properties) {
        mProperties = properties;
        EASVersion version;
        try {
            // An unrecognised version string throws EASVersionException, and the client then falls
            // back to 12.1.
            version = EASVersion.getInstance(properties.getProperty("MS-ASProtocolVersion", DEFAULT_PROTOCOL_VERSION));
        } catch (EASVersionException e) {
            version = EASVersion.EAS_12_1;
        }
        // Only DeviceType replaces an empty value with a default. An empty User or DeviceId stays
        // "" here.
        mAuth = new AuthInfo(properties.getProperty("User", ""), properties.getProperty("DeviceId", ""),
                nonEmpty("DeviceType", DEFAULT_DEVICE_TYPE), version,
                properties.getProperty("X-MS-PolicyKey"), properties.getProperty("UsePlainQueryOnly"),
                properties.getProperty("useHexFormatDeviceId"));
    }

    /**
     * Treats both a missing key and an empty string as absent.
     */
    private String nonEmpty(String key, String fallback) {
        String value = mProperties.getProperty(key);
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Only the exact value "T" counts as on. "true", "t" and a missing key are all off.
     */
    private boolean isOn(String key) {
        return "T".equals(mProperties.getProperty(key));
    }

    @Override
    public NxConnectionResponseBase execute(NxCommonRequest request, int timeout, NxHttpParams params)
            throws IOException {
        // Checked before any connection is opened, so a stopped request costs no network work.
        if (request.isStop()) {
            throw new IOException("Request aborted");
        }
        URL url = request.getURI().toURL();
        // The proxy is used only when UseProxy is "T" and both ProxyHostUrl and ProxyHostPort are
        // non-empty. A port that is not a number throws NumberFormatException here, before
        // anything is connected.
        final HttpURLConnection conn = (HttpURLConnection) (isOn("UseProxy")
                && !TextUtils.isEmpty(mProperties.getProperty("ProxyHostUrl"))
                && !TextUtils.isEmpty(mProperties.getProperty("ProxyHostPort"))
                ? url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                mProperties.getProperty("ProxyHostUrl"),
                Integer.parseInt(mProperties.getProperty("ProxyHostPort")))))
                : url.openConnection());
        // Only https URLs reach the TLS setup, and plain http is left as it is.
        if (conn instanceof HttpsURLConnection) {
            setUpTls((HttpsURLConnection) conn);
        }
        final int readTimeout = timeout > 0 ? timeout : DEFAULT_TIMEOUT;
        // For example, a timeout of 10000 gives connect and read timeouts of 10000. A timeout of
        // 120000 gives connect 30000 and read 120000. A timeout of 0 gives 30000 and 60000.
        conn.setConnectTimeout(Math.min(readTimeout, CONNECT_TIMEOUT));
        conn.setReadTimeout(readTimeout);
        // With redirects not followed, a 3xx reply reaches the caller and its Location is recorded
        // below.
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setRequestMethod(request.getMethod());
        for (NxConnectionHeader header : request.getAllHeaders()) {
            conn.addRequestProperty(header.getName(), header.getValue());
        }
        // Lets an abort of the request (for example from the write alarm below) cut this
        // connection while a write or read is blocked.
        request.setConnection(conn::disconnect);
        try {
            NxEntity entity = request.getEntity();
            if (entity != null) {
                conn.setDoOutput(true);
                long length = entity.getContentLength();
                // A body of known positive length is streamed with a fixed length. A length of 0
                // or a negative (unknown) length is sent chunked, and chunk size 0 asks for the
                // default chunk length.
                if (length > 0) {
                    conn.setFixedLengthStreamingMode(length);
                } else {
                    conn.setChunkedStreamingMode(0);
                }
                // A Content-Type already set among the request's headers wins over the entity's
                // own.
                if (conn.getRequestProperty("Content-Type") == null && entity.getContentType() != null) {
                    conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                // The write timeout of the params aborts a body that is still being sent then.
                int writeTimeout = NxConnectionParams.getWriteTimeout(params);
                // No alarm is scheduled when the params give no positive write timeout.
                ScheduledFuture<?> writeAlarm = writeTimeout > 0
                        ? CommandAlarm.schedule(request::abort, writeTimeout) : null;
                // Closing the stream completes the body, including the last chunk of a chunked
                // one. The finally block cancels the alarm whether the write finished or threw,
                // and cancel(false) does not interrupt an abort that has already started.
                try (OutputStream out = conn.getOutputStream()) {
                    entity.writeTo(out);
                } finally {
                    if (writeAlarm != null) {
                        writeAlarm.cancel(false);
                    }
                }
            }
            // Blocks until the status line arrives. When there was no body to write, this call is
            // what sends the request.
            final int status = conn.getResponseCode();
            List<NxConnectionHeader> headers = new ArrayList<>();
            // Walks the header fields by index until the first missing value. Entries with a null
            // key, such as the status line at index 0, are skipped.
            for (int i = 0; conn.getHeaderField(i) != null; i++) {
                if (conn.getHeaderFieldKey(i) != null) {
                    headers.add(new NxConnectionHeader(conn.getHeaderFieldKey(i), conn.getHeaderField(i)));
                }
            }
            if (status / 100 == 3) {
                mRedirectLocation = conn.getHeaderField("Location");
            }
            // Replies of 400 and above are read from the error stream, which can be null when
            // there is no body; ReplyEntity then substitutes an empty stream.
            InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            NxConnectionHeader[] all = headers.toArray(new NxConnectionHeader[0]);
            // The length is -1 when Content-Length is absent. When a header repeats, findLast
            // picks the last one.
            final ReplyEntity reply = new ReplyEntity(body, conn.getHeaderFieldLong("Content-Length", -1),
                    NxConnectionHeader.findLast(all, "Content-Type"), NxConnectionHeader.findLast(all, "Content-Encoding"));
            // The protocol text is fixed to "HTTP/1.1" whatever the server sent.
            return new NxConnectionResponseBase(new NxStatusLine("HTTP/1.1", status, conn.getResponseMessage()),
                    all, reply, () -> {
                        request.setConnection(null);
                        reply.close();
                    });
        } catch (IOException | RuntimeException e) {
            // On any failure the abort hook is removed first, then the connection is dropped, and
            // the original exception is rethrown unchanged.
            request.setConnection(null);
            conn.disconnect();
            throw e;
        }
    }

    private void setUpTls(HttpsURLConnection conn) throws IOException {
        setUpTls(conn, mProperties.getProperty("ClientCertAlias"), isOn("UseTrustSSL"));
    }

    /**
     * Presents the client certificate of that alias (NxApplicationKeyManager), when one is
     * given, and trusts any server certificate and host name when trustAll.
     */
    public static void setUpTls(HttpsURLConnection conn, String clientCertAlias, boolean trustAll) throws IOException {
        // With neither option set, the connection keeps the default socket factory and host name
        // check.
        if (!trustAll && TextUtils.isEmpty(clientCertAlias)) {
            return;
        }
        try {
            // A null array passed to SSLContext.init selects the platform default. So an alias
            // alone keeps the default trust, and trustAll alone presents no client certificate.
            KeyManager[] keyManagers = TextUtils.isEmpty(clientCertAlias) ? null
                    : new KeyManager[]{new NxApplicationKeyManager(clientCertAlias)};
            TrustManager[] trustManagers = trustAll ? new TrustManager[]{new TrustAllManager()} : null;
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            conn.setSSLSocketFactory(context.getSocketFactory());
            if (trustAll) {
                // The host name check is replaced only in the trustAll case.
                conn.setHostnameVerifier((host, session) -> true);
            }
        } catch (GeneralSecurityException e) {
            // Wrapped so that callers of execute see only IOException.
            throw new IOException(e);
        }
    }

    /** Accepts every server certificate, for servers the user chose to trust (UseTrustSSL). */
    private static final class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        /**
         * Returning without throwing is how an X509TrustManager accepts a chain.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /** A reply's body, read once from the connection. */
    private static final class ReplyEntity implements NxEntity {
        private final InputStream mContent;
        private final long mLength;
        private final NxConnectionHeader mContentType;
        private final NxConnectionHeader mContentEncoding;

        ReplyEntity(InputStream content, long length, NxConnectionHeader contentType,
                    NxConnectionHeader contentEncoding) {
            // A null stream becomes an empty one, so readers never need a null check.
            mContent = content != null ? content : new ByteArrayInputStream(new byte[0]);
            mLength = length;
            mContentType = contentType;
            mContentEncoding = contentEncoding;
        }

        @Override
        public InputStream getContent() {
            return mContent;
        }

        @Override
        public long getContentLength() {
            return mLength;
        }

        @Override
        public NxConnectionHeader getContentType() {
            return mContentType;
        }

        @Override
        public NxConnectionHeader getContentEncoding() {
            return mContentEncoding;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            byte[] buf = new byte[8192];
            // Copies until read reports end of stream. It does not close the stream, which close
            // does.
            for (int n; (n = mContent.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }

        @Override
        public void consumeContent() throws IOException {
            byte[] buf = new byte[8192];
            // Reads and discards everything left in the stream, up to end of stream.
            while (mContent.read(buf) >= 0) {
                // drained, so that the connection can be reused
            }
        }

        /**
         * Called from the response's close callback. A failure while closing is ignored.
         */
        void close() {
            try {
                mContent.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public String getRedirectLocation() {
        return mRedirectLocation;
    }

    @Override
    public URI makeRequestUri(String path, String query) {
        String redirectUrl = mProperties.getProperty("UseRedirectUrl");
        // When UseRedirectUrl is set, that URL is returned as it is, and the path and query are
        // dropped.
        if (!TextUtils.isEmpty(redirectUrl)) {
            return URI.create(redirectUrl);
        }
        StringBuilder uri = new StringBuilder(isOn("UseSSL") ? "https://" : "http://");
        uri.append(getHostUrl()).append(path);
        if (query != null) {
            uri.append('?').append(query);
        }
        return URI.create(uri.toString());
    }

    @Override
    public String getHostUrl() {
        String port = mProperties.getProperty("Port");
        // An empty or missing Port gives the host alone. A missing Host gives "".
        return TextUtils.isEmpty(port) ? mProperties.getProperty("Host", "")
                : mProperties.getProperty("Host", "") + ":" + port;
    }

    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }

    @Override
    public AuthInfo getAuth() {
        return mAuth;
    }

    @Override
    public String getAcceptMultiPart() {
        return mProperties.getProperty("MS-ASAcceptMultiPart");
    }

    /** UserAgent, followed by UserAgentExtra when there is one. */
    @Override
    public String getUserAgent() {
        String extra = mProperties.getProperty("UserAgentExtra");
        String agent = mProperties.getProperty("UserAgent");
        // A missing UserAgentExtra returns UserAgent unchanged, even when UserAgent is itself
        // missing.
        return TextUtils.isEmpty(extra) ? agent : agent + " " + extra;
    }

    @Override
    public String getRoundTripId() {
        return mProperties.getProperty("RoundTripId");
    }

    @Override
    public String getMSWLHeaderValue() {
        return mProperties.getProperty("X-MS-WL");
    }

    @Override
    public void setAuthenticationHeader(NxCommonRequest request) {
        // The scheme is compared ignoring case, and Bearer takes precedence over User and
        // Password. A missing authExtra2 sends "Bearer " with an empty token.
        if ("Bearer".equalsIgnoreCase(mProperties.getProperty("authScheme"))) {
            request.setHeader("Authorization", "Bearer " + mProperties.getProperty("authExtra2", ""));
        } else if (!TextUtils.isEmpty(mProperties.getProperty("User"))) {
            String credentials = mProperties.getProperty("User") + ":" + mProperties.getProperty("Password", "");
            // NO_WRAP keeps the Base64 text on one line, as a header value must be.
            request.setHeader("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
    }

    /** The request and the authorization carry every header this client sends. */
    @Override
    public void setExtraHeaders(NxCommonRequest request) {
    }
}
