/*
 * Talks to an Exchange server's EWS endpoint with hand-built SOAP envelopes over
 * HttpURLConnection. updateAccountExtraIfNeed posts a GetFolder probe and stores the EWS URL and
 * the build from the reply's ServerVersionInfo. sendMeetingForward finds the meeting item by its
 * clean Global Object ID with FindItem, first in the Inbox and then in the Calendar. It then posts
 * a CreateItem ForwardItem that references the item, and maps each outcome to a status code. Both
 * build a Properties set from the account and host auth, and post sends each operation and parses
 * the reply into an EwsReply. parseEmailAddressFromCert works on the certificate alone, with no
 * server call.
 */
package com.brivirix.hd3.domain.manager;

import android.text.TextUtils;
import android.util.Base64;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.http.NxHttpClient;
import com.brivirix.hd3.api.base.protocol.XmlHelper;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.model.OriginalMessageInfo;
import com.brivirix.hd3.domain.model.ProxyInfo;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.restriction.ICompliance;
import com.brivirix.hd3.utils.PackedString;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

/**
 * Exchange Web Services (EWS, SOAP over HTTPS) beside ActiveSync for an Exchange account: a
 * meeting is forwarded with an EWS ForwardItem (CreateItem), and the EWS address and Exchange
 * build of an account (its EWS extras) are learned from the server. The EWS connection is set up
 * from the NxEWS* properties, built as EasOperation.getAuth builds them. Also reads the e-mail
 * address of an S/MIME certificate.
 */
public class EWSManager {

    private static final String TAG = "EWSManager";

    /**
     * These three namespaces are bound to the soap, t and m prefixes in post's envelope, and every
     * operation string written here relies on the t: and m: prefixes.
     */
    private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String NS_TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    private static final String NS_MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    /**
     * defaultEwsUrl appends this to the scheme, host and port when the account has no EWS address
     * of its own.
     */
    private static final String EWS_PATH = "/EWS/Exchange.asmx";
    /**
     * This is the read timeout; the watchdog alarm in post is given TIMEOUT + CONNECT_TIMEOUT,
     * 90000 ms.
     */
    private static final int TIMEOUT = 60 * 1000;
    private static final int CONNECT_TIMEOUT = 30 * 1000;

    /** ComposeMail status codes (MS-ASCMD) and the project's codes, as the send operations return them. */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_SERVER_ERROR = 110;
    private static final int STATUS_NO_RECIPIENT = 119;
    private static final int STATUS_SUBMISSION_FAILED = 120;
    private static final int STATUS_ITEM_NOT_FOUND = 150;
    private static final int STATUS_IO_ERROR = 131085;
    /**
     * Returned when post reports that the watchdog stopped the request.
     */
    private static final int STATUS_CANCELED = 131086;

    /** PidLidCleanGlobalObjectId (MS-OXPROPS): PSETID_Meeting, 0x0023. */
    private static final String PSETID_MEETING = "6ED8DA90-450B-101B-98DA-00AA003F1323";
    /**
     * Concatenated in decimal into findItemRequest, so the request carries PropertyId="35".
     */
    private static final int LID_CLEAN_GLOBAL_OBJECT_ID = 0x23;
    /** The Byte Array ID that starts every meeting Global Object ID (MS-OXOCAL 2.2.1.27). */
    private static final String GOID_BYTE_ARRAY_ID = "040000008200E00074C5B7101A82E008";

    /** id-emailAddress (PKCS #9, 1.2.840.113549.1.9.1) as DER. */
    private static final byte[] OID_EMAIL_ADDRESS = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
            (byte) 0xf7, 0x0d, 0x01, 0x09, 0x01};

    private final HostAuthRepository mHostAuthRepository;
    private final AccountRepository mAccountRepository;
    private final MessageRepository mMessageRepository;
    private final UserAgentManager mUserAgentManager;

    public EWSManager(HostAuthRepository hostAuthRepository, AccountRepository accountRepository,
                      MessageRepository messageRepository, UserAgentManager userAgentManager) {
        mHostAuthRepository = hostAuthRepository;
        mAccountRepository = accountRepository;
        mMessageRepository = messageRepository;
        mUserAgentManager = userAgentManager;
    }

    /**
     * The e-mail address of an S/MIME certificate (RFC 8550 3.1), lower case: its first
     * rfc822Name subject alternative name, else the emailAddress attribute of its subject.
     *
     * @throws CertificateParsingException when the certificate holds no address
     */
    public String parseEmailAddressFromCert(X509Certificate cert) throws CertificateParsingException {
        // The result is null when the certificate has no subject alternative names; each entry is
        // a list holding an Integer type tag and then the value.
        Collection<List<?>> names = cert.getSubjectAlternativeNames();
        if (names != null) {
            for (List<?> name : names) {
                // 1: rfc822Name
                if (name.size() >= 2 && Integer.valueOf(1).equals(name.get(0)) && name.get(1) instanceof String) {
                    // The first rfc822Name is used even when the certificate carries several.
                    return ((String) name.get(1)).trim().toLowerCase(Locale.ROOT);
                }
            }
        }
        // Fallback: scans the DER bytes of the subject name for the emailAddress OID.
        String address = findEmailAttribute(cert.getSubjectX500Principal().getEncoded());
        if (TextUtils.isEmpty(address)) {
            throw new CertificateParsingException("No e-mail address in the certificate of "
                    + cert.getSubjectX500Principal());
        }
        return address.trim().toLowerCase(Locale.ROOT);
    }

    /** The value of the first emailAddress attribute of a DER distinguished name, or null. */
    private static String findEmailAttribute(byte[] der) {
        // The label lets a byte mismatch in the inner loop move the scan on to the next start
        // offset.
        outer:
        for (int i = 0; i + OID_EMAIL_ADDRESS.length + 2 <= der.length; i++) {
            for (int j = 0; j < OID_EMAIL_ADDRESS.length; j++) {
                if (der[i + j] != OID_EMAIL_ADDRESS[j]) {
                    continue outer;
                }
            }
            // The single byte right after the OID is skipped as the value's tag.
            int pos = i + OID_EMAIL_ADDRESS.length + 1; // past the value's tag (IA5String or UTF8String)
            int length = der[pos++] & 0xff;
            // Long form: the low seven bits count the big-endian length bytes that follow. For
            // example, 0x81 0x90 gives a length of 144, while a short-form byte 0x10 gives 16
            // directly.
            if ((length & 0x80) != 0) {
                int count = length & 0x7f;
                length = 0;
                for (int k = 0; k < count && pos < der.length; k++) {
                    length = (length << 8) | (der[pos++] & 0xff);
                }
            }
            // A length running past the end of der gives null rather than an exception. The bytes
            // are decoded as UTF-8, which reads IA5 ASCII the same way.
            return pos + length <= der.length ? new String(der, pos, length, StandardCharsets.UTF_8) : null;
        }
        return null;
    }

    /**
     * Learns the EWS extras of an Exchange account that lacks them: its EWS address (the one it
     * has, else https://host/EWS/Exchange.asmx) and the Exchange build the server reports, and
     * stores them with whether EWS trusts any server certificate (as the host auth does, unless a
     * compliance is in force). Nothing is done before protocol 12.0 (Exchange 2007, the first with
     * EWS), for servers other than Exchange, or when the account has both already.
     */
    public void updateAccountExtraIfNeed(AccountEntity account, double protocolVersion, HostAuthEntity hostAuth,
                                         ICompliance compliance) {
        if (account == null || hostAuth == null || TextUtils.isEmpty(hostAuth.getAddress())) {
            return;
        }
        // An empty server type does not stop the probe; only a recorded type that is not genuine
        // Exchange does.
        if (protocolVersion < 12.0 || (!TextUtils.isEmpty(account.getServerType())
                && !ServerType.isGenuineExchange(account.getServerType()))) {
            return;
        }
        if (!TextUtils.isEmpty(account.getEwsUrl()) && !TextUtils.isEmpty(account.getExchangeBuildNumber())) {
            return;
        }
        String url = TextUtils.isEmpty(account.getEwsUrl()) ? defaultEwsUrl(hostAuth) : account.getEwsUrl();
        // Any non-null compliance turns trust-all off, whatever the host auth allows.
        boolean trustAll = hostAuth.shouldTrustAllServerCerts() && compliance == null;
        Properties properties = getEwsProperties(account, hostAuth, url, trustAll);

        // A minimal GetFolder on the root message folder, returning ids only; it is sent just to
        // get a SOAP reply whose header carries ServerVersionInfo.
        String body = "<m:GetFolder><m:FolderShape><t:BaseShape>IdOnly</t:BaseShape></m:FolderShape>"
                + "<m:FolderIds><t:DistinguishedFolderId Id=\"msgfolderroot\"/></m:FolderIds></m:GetFolder>";
        try {
            EwsReply reply = post(properties, body, null);
            // Only the presence of ServerVersionInfo decides success, not the HTTP status or the
            // response code.
            if (reply.mServerVersion == null) {
                LogTimber.tag(TAG, account.getId()).w("no EWS at %s (HTTP %d, %s)", url, reply.mHttpStatus,
                        reply.mResponseCode);
                return;
            }
            // The three values are saved together, and only after a version came back, so a failed
            // probe leaves the account unchanged and a later call probes again.
            account.setEwsUrl(url);
            account.setExchangeBuildNumber(reply.mServerVersion);
            account.setEwsUseTrustAll(trustAll);
            mAccountRepository.save(account);
            LogTimber.tag(TAG, account.getId()).i("EWS extras updated: %s, build %s", url, reply.mServerVersion);
        } catch (IOException e) {
            // I/O failures are logged and swallowed, so this method never throws for an
            // unreachable server.
            LogTimber.tag(TAG, account.getId()).w("could not reach EWS at %s: %s", url, e);
        }
    }

    /**
     * Forwards the meeting of the original message to the forwardees through EWS: the meeting
     * item is found by its clean Global Object ID (from the UID of the stored message's meeting
     * info) in the Inbox, else in the Calendar, and forwarded with ForwardItem, the body put in
     * front of the meeting's; the copy is kept in Sent Items. A recurring meeting is forwarded
     * whole.
     *
     * @param body        the text put in front, or null
     * @param bodyType    its AirSyncBase type: "2" HTML, else plain text
     * @param forwardees  e-mail address to display name
     * @return 0 when sent; else 119 (no forwardee), 150 (meeting not found), 120 (EWS refused
     *         the forward), 110 (EWS error), 131085 (I/O failure) or 131086 (aborted)
     */
    public int sendMeetingForward(AccountEntity account, CommandAlarm alarm, OriginalMessageInfo originalMessageInfo,
                                  String body, String bodyType, Map<String, String> forwardees) {
        // Checked before any repository or network access.
        if (forwardees == null || forwardees.isEmpty()) {
            return STATUS_NO_RECIPIENT;
        }
        HostAuthEntity hostAuth = mHostAuthRepository.getHostAuthWithId(account.getHostAuthKeyRecv());
        if (hostAuth == null || TextUtils.isEmpty(hostAuth.getAddress())) {
            LogTimber.tag(TAG, account.getId()).e("no server settings for the meeting forward");
            return STATUS_SERVER_ERROR;
        }
        // A source message key of 0 or less means no stored original, so uid stays null and the
        // method returns 150.
        MessageEntity original = originalMessageInfo.getSourceMessageKey() > 0
                ? mMessageRepository.getMessage(originalMessageInfo.getSourceMessageKey()) : null;
        String uid = original == null ? null : new PackedString(original.getMeetingInfo()).get("UID");
        if (TextUtils.isEmpty(uid)) {
            LogTimber.tag(TAG, account.getId()).w("meeting forward: message %d has no meeting UID",
                    originalMessageInfo.getSourceMessageKey());
            return STATUS_ITEM_NOT_FOUND;
        }
        String url = TextUtils.isEmpty(account.getEwsUrl()) ? defaultEwsUrl(hostAuth) : account.getEwsUrl();
        // The trust-all flag stored with the account is used here, not recomputed from a
        // compliance as in updateAccountExtraIfNeed.
        Properties properties = getEwsProperties(account, hostAuth, url, account.getEwsUseTrustAll());
        // Base64, because the FindItem restriction compares the Binary property with a Constant
        // value.
        String goid = Base64.encodeToString(cleanGlobalObjectId(uid), Base64.NO_WRAP);

        try {
            EwsReply found = null;
            // The Inbox is searched first and the loop stops at the first item id; a canceled
            // search returns 131086 at once without trying the Calendar.
            for (String folder : new String[]{"inbox", "calendar"}) {
                found = post(properties, findItemRequest(goid, folder), alarm);
                if (found.mCanceled) {
                    return STATUS_CANCELED;
                }
                if (found.mItemId != null) {
                    break;
                }
            }
            // found is set on each pass of the two-folder loop, so it is not null here.
            if (found.mItemId == null) {
                LogTimber.tag(TAG, account.getId()).w("meeting forward: no item for UID %s (HTTP %d, %s)", uid,
                        found.mHttpStatus, found.mResponseCode);
                // "NoError" means the search ran and matched nothing, giving 150; a fault, an HTTP
                // error or an empty reply gives 110.
                return "NoError".equals(found.mResponseCode) ? STATUS_ITEM_NOT_FOUND : STATUS_SERVER_ERROR;
            }

            StringBuilder forward = new StringBuilder();
            forward.append("<m:CreateItem MessageDisposition=\"SendAndSaveCopy\"><m:Items><t:ForwardItem><t:ToRecipients>");
            for (Map.Entry<String, String> forwardee : forwardees.entrySet()) {
                // An empty display name falls back to the address itself.
                String name = TextUtils.isEmpty(forwardee.getValue()) ? forwardee.getKey() : forwardee.getValue();
                forward.append("<t:Mailbox><t:Name>").append(escape(name)).append("</t:Name><t:EmailAddress>")
                        .append(escape(forwardee.getKey())).append("</t:EmailAddress></t:Mailbox>");
            }
            forward.append("</t:ToRecipients><t:ReferenceItemId Id=\"").append(escape(found.mItemId)).append('"');
            // ChangeKey is added only when the FindItem reply carried one.
            if (found.mChangeKey != null) {
                forward.append(" ChangeKey=\"").append(escape(found.mChangeKey)).append('"');
            }
            forward.append("/>");
            if (!TextUtils.isEmpty(body)) {
                // bodyType "2" gives HTML, and any other value including null gives Text; the body
                // is XML-escaped either way, so HTML markup travels as element text.
                forward.append("<t:NewBodyContent BodyType=\"").append("2".equals(bodyType) ? "HTML" : "Text")
                        .append("\">").append(escape(body)).append("</t:NewBodyContent>");
            }
            forward.append("</t:ForwardItem></m:Items></m:CreateItem>");

            EwsReply sent = post(properties, forward.toString(), alarm);
            if (sent.mCanceled) {
                return STATUS_CANCELED;
            }
            // "Success" gives 0. Another ResponseClass (Warning or Error) gives 120, and no
            // ResponseClass at all, as with a SOAP fault or an empty body, gives 110.
            if ("Success".equals(sent.mResponseClass)) {
                LogTimber.tag(TAG, account.getId()).i("meeting forwarded to %d forwardee(s)", forwardees.size());
                return STATUS_SUCCESS;
            }
            LogTimber.tag(TAG, account.getId()).w("meeting forward refused: HTTP %d, %s", sent.mHttpStatus,
                    sent.mResponseCode);
            return sent.mResponseClass != null ? STATUS_SUBMISSION_FAILED : STATUS_SERVER_ERROR;
        } catch (IOException e) {
            LogTimber.tag(TAG, account.getId()).w("meeting forward failed: %s", e);
            return STATUS_IO_ERROR;
        }
    }

    /**
     * A Shallow FindItem searches only the named distinguished folder, for items whose clean
     * Global Object ID property equals goid.
     */
    private static String findItemRequest(String goid, String folder) {
        return "<m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape></m:ItemShape>"
                + "<m:Restriction><t:IsEqualTo><t:ExtendedFieldURI PropertySetId=\"" + PSETID_MEETING
                + "\" PropertyId=\"" + LID_CLEAN_GLOBAL_OBJECT_ID + "\" PropertyType=\"Binary\"/>"
                + "<t:FieldURIOrConstant><t:Constant Value=\"" + goid + "\"/></t:FieldURIOrConstant>"
                + "</t:IsEqualTo></m:Restriction>"
                + "<m:ParentFolderIds><t:DistinguishedFolderId Id=\"" + folder + "\"/></m:ParentFolderIds></m:FindItem>";
    }

    /**
     * The clean Global Object ID of a meeting (MS-OXOCAL 2.2.1.27/28) from its iCalendar UID: the
     * UID itself when it is a hex-encoded Global Object ID, else one wrapping the UID
     * ("vCal-Uid"); the instance date bytes are zero.
     */
    private static byte[] cleanGlobalObjectId(String uid) {
        // The hex path needs an even number of at least 40 hex digits (20 bytes) that start with
        // the 32 hex digits of the byte array ID, compared case-insensitively.
        if (uid.length() >= 40 && uid.length() % 2 == 0 && uid.matches("[0-9A-Fa-f]+")
                && uid.regionMatches(true, 0, GOID_BYTE_ARRAY_ID, 0, GOID_BYTE_ARRAY_ID.length())) {
            byte[] goid = new byte[uid.length() / 2];
            for (int i = 0; i < goid.length; i++) {
                goid[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
            }
            // Bytes 16 to 19 follow the 16-byte array ID and hold the instance date; zeroing them
            // gives the clean ID that matches every instance.
            goid[16] = goid[17] = goid[18] = goid[19] = 0;
            return goid;
        }
        byte[] uidBytes = uid.getBytes(StandardCharsets.UTF_8);
        byte[] marker = "vCal-Uid".getBytes(StandardCharsets.US_ASCII);
        // The data is the 8-byte marker, a 4-byte int, the UID bytes and a terminating zero. For
        // example, UID "abc" gives 8 + 4 + 3 + 1 = 16 bytes of data.
        int dataLength = marker.length + 4 + uidBytes.length + 1;
        // 40 = 16 (array ID) + 4 (instance) + 8 (creation time) + 8 (reserved) + 4 (data size), so
        // UID "abc" gives a 56-byte ID. Little-endian order applies to every int and long written.
        ByteBuffer goid = ByteBuffer.allocate(40 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16; i++) {
            goid.put((byte) Integer.parseInt(GOID_BYTE_ARRAY_ID.substring(2 * i, 2 * i + 2), 16));
        }
        goid.putInt(0);              // YH YL M D: no instance
        goid.putLong(0);             // creation time
        goid.putLong(0);             // reserved
        goid.putInt(dataLength);
        // The int 1 goes out little-endian as 01 00 00 00, between the marker and the UID.
        goid.put(marker).putInt(1).put(uidBytes).put((byte) 0);
        return goid.array();
    }

    private static String defaultEwsUrl(HostAuthEntity hostAuth) {
        StringBuilder url = new StringBuilder(hostAuth.shouldUseSsl() ? "https://" : "http://");
        url.append(hostAuth.getAddress());
        // A port of 0 is left out, so the scheme's default port applies.
        if (hostAuth.getPort() != 0) {
            url.append(':').append(hostAuth.getPort());
        }
        return url.append(EWS_PATH).toString();
    }

    /** The NxEWS* properties of the account, as EasOperation.getAuth writes them. */
    private Properties getEwsProperties(AccountEntity account, HostAuthEntity hostAuth, String url, boolean trustAll) {
        Properties properties = new Properties();
        properties.setProperty("NxEWSUrl", url);
        properties.setProperty("NxTrustAll", trustAll ? "true" : "false");
        properties.setProperty("NxEWSAccountId", String.valueOf(account.getId()));
        // Missing values are stored as empty strings because Properties, a Hashtable, throws
        // NullPointerException on a null value.
        properties.setProperty("NxEWSLoginId", hostAuth.getLoginId() == null ? "" : hostAuth.getLoginId());
        properties.setProperty("NxEWSPassword", hostAuth.getPassword() == null ? "" : hostAuth.getPassword().toInsecureString());
        properties.setProperty("NxEWSAuthScheme", TextUtils.isEmpty(hostAuth.getType()) ? "" : hostAuth.getType());
        properties.setProperty("NxEWSAuthExtra2", TextUtils.isEmpty(hostAuth.getExtra2()) ? "" : hostAuth.getExtra2().toInsecureString());
        properties.setProperty("NxEWSClientCertAlias", TextUtils.isEmpty(hostAuth.getClientCertAlias()) ? "" : hostAuth.getClientCertAlias());
        properties.setProperty("NxUserAgent", TextUtils.isEmpty(hostAuth.getUserAgent())
                ? mUserAgentManager.getDefaultUserAgent() : hostAuth.getUserAgent());
        ProxyInfo proxy = ProxyInfo.createProxy(hostAuth.getProxyInfo());
        // The proxy keys are set only when a proxy is configured; post checks for an empty proxy
        // host to decide whether to use one.
        if (proxy != ProxyInfo.NONE) {
            properties.setProperty("NxEWSProxyHostUrl", proxy.getHost());
            properties.setProperty("NxEWSProxyHostPort", String.valueOf(proxy.getPort()));
        }
        return properties;
    }

    /**
     * Posts one EWS operation (the SOAP body's content) and reads the reply. With an alarm, the
     * request is aborted when it runs over its time.
     */
    private EwsReply post(Properties properties, String operation, CommandAlarm alarm) throws IOException {
        // Every operation is sent with RequestServerVersion Exchange2007_SP1, inside the same
        // envelope.
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + NS_SOAP + "\" xmlns:t=\"" + NS_TYPES + "\" xmlns:m=\"" + NS_MESSAGES + "\">"
                + "<soap:Header><t:RequestServerVersion Version=\"Exchange2007_SP1\"/></soap:Header>"
                + "<soap:Body>" + operation + "</soap:Body></soap:Envelope>";
        byte[] content = envelope.getBytes(StandardCharsets.UTF_8);

        URL url = new URL(properties.getProperty("NxEWSUrl"));
        String proxyHost = properties.getProperty("NxEWSProxyHostUrl");
        HttpURLConnection connection = (HttpURLConnection) (TextUtils.isEmpty(proxyHost) ? url.openConnection()
                : url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
                Integer.parseInt(properties.getProperty("NxEWSProxyHostPort"))))));
        if (connection instanceof HttpsURLConnection) {
            setUpTls((HttpsURLConnection) connection, properties);
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Redirects are not followed, so a 3xx reply is read as the reply itself; a probe then
        // finds no version.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // The whole body is built beforehand, so its exact length is declared and the request is
        // not chunked.
        connection.setFixedLengthStreamingMode(content.length);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("Accept", "text/xml");
        connection.setRequestProperty("User-Agent", properties.getProperty("NxUserAgent"));
        // A Bearer scheme sends the Extra2 value as the token; otherwise Basic is used when a
        // login id exists; otherwise no Authorization header is sent.
        if ("Bearer".equalsIgnoreCase(properties.getProperty("NxEWSAuthScheme"))) {
            connection.setRequestProperty("Authorization", "Bearer " + properties.getProperty("NxEWSAuthExtra2"));
        } else if (!TextUtils.isEmpty(properties.getProperty("NxEWSLoginId"))) {
            String credentials = properties.getProperty("NxEWSLoginId") + ":" + properties.getProperty("NxEWSPassword");
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }

        // the watchdog aborts the request by closing the connection
        NxCommonRequest watched = new NxCommonRequest("POST") {
        };
        // The request object is only the handle the alarm holds; its connection callback
        // disconnects this HttpURLConnection.
        watched.setURI(URI.create(url.toString()));
        watched.setConnection(connection::disconnect);
        if (alarm != null) {
            // The deadline covers both the connect and the read timeouts, 90 s from now.
            alarm.setAlarm(System.currentTimeMillis(), watched, TIMEOUT + CONNECT_TIMEOUT);
        }
        EwsReply reply = new EwsReply();
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content);
            }
            reply.mHttpStatus = connection.getResponseCode();
            // Replies of 400 and above are read from the error stream, which can be null, leaving
            // the reply with only its status.
            InputStream in = reply.mHttpStatus >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try {
                    reply.read(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            // An IOException after the watchdog stopped the request becomes a canceled reply; any
            // other IOException propagates to the caller.
            if (watched.isStop()) {
                reply.mCanceled = true;
                return reply;
            }
            throw e;
        } finally {
            // Cleared in finally, so an alarm that fires late finds no connection to close, and
            // the alarm releases the request.
            watched.setConnection(null);
            if (alarm != null) {
                alarm.clearAlarm(watched);
            }
            // Runs on every path, after a success, a cancel or a rethrow.
            connection.disconnect();
        }
        return reply;
    }

    private static void setUpTls(HttpsURLConnection connection, Properties properties) throws IOException {
        NxHttpClient.setUpTls(connection, properties.getProperty("NxEWSClientCertAlias"),
                "true".equals(properties.getProperty("NxTrustAll")));
    }

    private static String escape(String text) {
        // The & is replaced first so entities made by the later replacements are not escaped
        // again: "<" becomes "&lt;", not "&amp;lt;". Every attribute built here uses double
        // quotes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * What an EWS reply says: the HTTP status, the first response message's ResponseClass and
     * ResponseCode (or a SOAP fault's code), the first item id, and the server's version (from
     * ServerVersionInfo, as "major.minor.build.revision").
     */
    private static final class EwsReply {
        /**
         * Stays 0 when the request failed before a status was read.
         */
        int mHttpStatus;
        boolean mCanceled;
        String mResponseClass;
        String mResponseCode;
        String mItemId;
        String mChangeKey;
        String mServerVersion;

        /**
         * The whole body is buffered in memory before parsing; an empty body leaves every field
         * null.
         */
        void read(InputStream in) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            if (data.size() == 0) {
                return;
            }
            try {
                XmlPullParser parser = XmlHelper.createParser(true);
                parser.setInput(new ByteArrayInputStream(data.toByteArray()), null);
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    // Only the first ServerVersionInfo with a MajorVersion is used, e.g.
                    // attributes 15, 1, 2507, 6 give "15.1.2507.6".
                    if ("ServerVersionInfo".equals(name) && mServerVersion == null) {
                        String major = parser.getAttributeValue(null, "MajorVersion");
                        if (major != null) {
                            mServerVersion = major + "." + parser.getAttributeValue(null, "MinorVersion") + "."
                                    + parser.getAttributeValue(null, "MajorBuildNumber") + "."
                                    + parser.getAttributeValue(null, "MinorBuildNumber");
                        }
                    } else if (mResponseClass == null && parser.getAttributeValue(null, "ResponseClass") != null) {
                        mResponseClass = parser.getAttributeValue(null, "ResponseClass");
                    } else if (("ResponseCode".equals(name) || "faultcode".equals(name)) && mResponseCode == null) {
                        // ResponseCode and faultcode are handled the same way, so a SOAP fault's
                        // code also lands in mResponseCode.
                        mResponseCode = parser.nextText().trim();
                    } else if ("ItemId".equals(name) && mItemId == null) {
                        // Only the first ItemId is kept, which for the IdOnly FindItem is the
                        // first match; ChangeKey may be null.
                        mItemId = parser.getAttributeValue(null, "Id");
                        mChangeKey = parser.getAttributeValue(null, "ChangeKey");
                    }
                }
            } catch (XmlPullParserException e) {
                // A parse error is logged only; fields already read before it stay set.
                LogTimber.tag(TAG).w("unreadable EWS reply (HTTP %d): %s", mHttpStatus, e.getMessage());
            }
        }
    }
}
