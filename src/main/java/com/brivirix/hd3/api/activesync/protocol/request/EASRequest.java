/*
 * Builds the request line and headers for ActiveSync HTTP requests sent through an IHttpClient,
 * which supplies the auth info, locale and other header values. The constructor sets the headers
 * straight away; subclasses supply the command and the optional URI parameters by overriding the
 * getters. setURI, which the constructor does not call, turns those values into the request URI.
 * Both setHeaders and setURI use usePlainTextQuery to pick one of two forms: a plain query string
 * with extra headers, or a base64 binary query that carries the version, locale, policy key and
 * multipart flag inside the URI. mBody holds a text copy of the body for toString.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.Assert;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.http.NxBasicNameValuePair;
import com.brivirix.hd3.api.base.http.NxURLEncodedFormEntity;
import com.brivirix.hd3.api.base.protocol.EAS;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.http.NxNameValuePair;
import com.brivirix.hd3.domain.model.AuthInfo;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Base class for ActiveSync HTTP requests
 */
public abstract class EASRequest extends NxCommonRequest implements EASRequestURIParam {

    /**
     * Client that supplies auth info, locale, header values and URI building; it must be assigned
     * before setHeaders runs, because setHeaders reads from it.
     */
    protected IHttpClient mClient;

    /** HTTP request body. Mainly used for logging. */
    protected String mBody;

    /**
     * Maps Locale to the numeric locale id written into the base64 query; it is filled once by the
     * static block at the end of the class and is only read after that.
     */
    private static HashMap<Locale, Short> sLocaleIDs = new HashMap<Locale, Short>();

    public EASRequest(IHttpClient client) {
        this(client, "POST");
    }

    /**
     * The order matters: mClient is stored first, then setHeaders reads from it, and only after
     * that is mBody cleared.
     */
    public EASRequest(IHttpClient client, String method) {
        super(method);
        mClient = client;

        setHeaders();
        mBody = null;

        // Set/check internal parameter values
        Assert.assertEquals("ActiveSync Protocol works on HTTP/1.1 only...", getProtocolVersion(),
                "HTTP/1.1");
    }

    /**
     * Checks whether value can be used raw in a query by building a fixed dummy URL with it as a
     * parameter and letting java.net.URI parse it; any parse failure is logged and gives false.
     */
    private boolean isValidUriParam(String value) {
        try {
            StringBuilder uri = new StringBuilder();
            uri.append("http").append("://");
            uri.append("test.com");
            uri.append("/main");
            uri.append("?");
            uri.append("test=" + value);

            URI.create(uri.toString());
            return true;
        } catch (Exception e) {
            Log.i("URI", "Error parsing uri");
            return false;
        }
    }

    /**
     * Set HTTP request URI
     *
     * @throws SetURIException
     */
    protected void setURI() throws SetURIException {
        // All connection-level values come from the client's AuthInfo when the URI is built, so
        // changes to the auth made after construction still show up here.
        AuthInfo auth = mClient.getAuth();
        String userId = auth.getUserId();
        String deviceType = auth.getDeviceType();
        String deviceId = auth.getDeviceId();
        EASVersion clientVersion = auth.getProtocolVersion();
        String policyKey = auth.getPolicyKey();
        String useQueryParam = auth.getUsePlainQueryOnly();
        String hexFormatDeviceId = auth.getUseHexFormatDeviceId();

        // Request parameters
        EASCommandBase.EASCommand cmd = getCommand();
        // These come from the getters that subclasses override; null means the parameter is left
        // out.
        String attachmentName = getAttachmentName();
        String collectionId = getCollectionId();
        String collectionName = getCollectionName();
        String itemId = getItemId();
        String longId = getLongId();
        String occurrence = getOccurrence();
        String parentId = getParentId();
        Boolean saveInSent = getSaveInSent();

        try {
            // The same test as in setHeaders, so the URI form always matches the headers that were
            // set, for example whether the policy key went into a header or into the binary query.
            if (usePlainTextQuery(clientVersion, useQueryParam, policyKey)) {
                LogTimber.tag("EAS").v("setUri (QueryParamType:plain, DeviceId:%s)", deviceId);

                List<NxNameValuePair> qparams = new ArrayList<>();
                // With the hex option "T", a device id such as "AB" is sent as "4142".
                if ("T".equals(hexFormatDeviceId)) {
                    deviceId = toHexFormatDeviceId(deviceId);
                }
                // These four values are URL-encoded before they are handed to the entity; the
                // later '%25' to '%' replacement acts on the entity's output.
                qparams.add(new NxBasicNameValuePair("Cmd", URLEncoder.encode(cmd.description(), "UTF-8")));
                qparams.add(new NxBasicNameValuePair("User", URLEncoder.encode(userId, "UTF-8")));
                qparams.add(new NxBasicNameValuePair("DeviceId", URLEncoder.encode(deviceId, "UTF-8")));
                qparams.add(new NxBasicNameValuePair("DeviceType", URLEncoder.encode(deviceType, "UTF-8")));

                // When LongId is set, CollectionId and ItemId are left out, and LongId is added
                // below instead.
                if (collectionId != null && longId == null) {
                    qparams.add(new NxBasicNameValuePair("CollectionId", collectionId));
                }
                if (collectionName != null) {
                    qparams.add(new NxBasicNameValuePair("CollectionName", collectionName));
                }
                if (itemId != null && longId == null) {
                    qparams.add(new NxBasicNameValuePair("ItemId", itemId));
                }
                if (longId != null) {
                    qparams.add(new NxBasicNameValuePair("LongId", longId));
                }
                if (occurrence != null) {
                    qparams.add(new NxBasicNameValuePair("Occurrence", occurrence));
                }
                if (parentId != null) {
                    qparams.add(new NxBasicNameValuePair("ParentId", parentId));
                }
                // Only a true value adds SaveInSent=T; false and null both leave it out.
                if (saveInSent != null && saveInSent) {
                    qparams.add(new NxBasicNameValuePair("SaveInSent", "T"));
                }

                // The query string is the first line of the form entity's content; empty content
                // gives null, which becomes "".
                BufferedReader br =
                        new BufferedReader(new InputStreamReader(new NxURLEncodedFormEntity(qparams, "UTF-8").getContent()));
                String queryString = br.readLine();
                if (queryString == null){
                    queryString = "";
                }
                // Turns the sequences "%3A" and "%25" in the entity output back into ':' and '%'.
                queryString = queryString.replace("%3A", ":").replace("%25", "%");

                // The attachment name does not go through the form entity; it is added by hand at
                // the end as "&AttachmentName=...".
                if (attachmentName != null) {
                    StringBuilder buffer = new StringBuilder();
                    String encodedAttachmentName = attachmentName;
                    // For 2.5 the name is always URL-encoded, then '_', ':', '/', '.' and '%' are
                    // restored, so "my file.txt" becomes "my+file.txt".
                    if (clientVersion.compareTo(EASVersion.EAS_2_5) == 0) {
                        encodedAttachmentName = URLEncoder.encode(attachmentName).replace("%5F", "_").replace("%3A", ":").replace("%2F", "/")
                                .replace("%2E", ".").replace("%25", "%");
                    } else if ((clientVersion.compareTo(EASVersion.EAS_12_0) == 0 || clientVersion
                            .compareTo(EASVersion.EAS_12_1) == 0)) {
                        // For 12.0 and 12.1 the name is encoded only when isValidUriParam rejects
                        // it, for example because of a space; a name that parses is sent raw, and
                        // so is the name for any other version.
                        if (!TextUtils.isEmpty(attachmentName) && !isValidUriParam(attachmentName)) {
                            encodedAttachmentName = URLEncoder.encode(attachmentName).replace("%5F", "_").replace("%3A", ":").replace("%2F", "/").replace("%2E", ".").replace("%25", "%");
                        }
                    }
                    buffer.append("&").append("AttachmentName");
                    buffer.append("=").append(encodedAttachmentName);
                    queryString = queryString.concat(buffer.toString());
                }

                // The same ActiveSync path is used for both forms; only the query part differs.
                setURI(mClient.makeRequestUri(EAS.ACTIVESYNC_PATH, queryString));
            } else {
                LogTimber.tag("EAS").v("setUri (QueryParamType:base64, DeviceId:%s)", deviceId);

                // The locale, multipart flag and round-trip id come from the client here, not from
                // AuthInfo.
                Locale l = mClient.getLocale();
                String acceptMultiPart = mClient.getAcceptMultiPart();
                String versionString = clientVersion.toString();
                String roundTripId = mClient.getRoundTripId();

                // Layout of the binary query: a version byte, a command byte, a 2-byte locale id
                // in reversed byte order (1033 is written as 0x09 0x04), then the device id,
                // policy key and device type, each with a length prefix, then optional tagged
                // fields.
                ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
                DataOutputStream byteWriter = new DataOutputStream(os);

                // protocol version
                int numericClientVersion = Integer.parseInt(versionString.replace(".", "")); //$NON-NLS-1$ //$NON-NLS-2$
                // The version string without dots becomes one byte: "14.1" gives 141 and "12.1"
                // gives 121.
                byteWriter.writeByte(numericClientVersion);

                // command code
                byteWriter.writeByte(cmd.code());

                // Locale id
                byteWriter.writeShort(Short.reverseBytes(getLocaleId(l)));

                // Device Id string
                if (deviceId != null) {
                    // The device id is cut to at most 17 characters; writeBytes writes only the
                    // low byte of each char.
                    if (deviceId.length() > 17) {
                        deviceId = deviceId.substring(0, 17);
                    }
                    byteWriter.writeByte(deviceId.length());
                    byteWriter.writeBytes(deviceId);
                } else {
                    // 0
                    byteWriter.writeByte(0);
                }

                // This branch is reached only when the key is empty or all digits, because
                // usePlainTextQuery sends any other key to the plain form. The key is written with
                // length 4 as a 32-bit int in reversed byte order.
                if (!TextUtils.isEmpty(policyKey)) {
                    byteWriter.writeByte(4);
                    byteWriter.writeInt(Integer.reverseBytes(Long.valueOf(policyKey).intValue()));
                } else {
                    // No policyKey
                    byteWriter.writeByte(0);
                }

                // device Type
                if (deviceType != null) {
                    byteWriter.writeByte(deviceType.length());
                    byteWriter.writeBytes(deviceType);
                } else {
                    // 0
                    byteWriter.writeByte(0);
                }

                // request values
                if (attachmentName != null) {
                    // Each optional field is a tag byte (0 to 8), a one-byte length and the raw
                    // bytes; absent fields are simply omitted.
                    byteWriter.writeByte(0);
                    byteWriter.writeByte(attachmentName.length());
                    byteWriter.writeBytes(attachmentName);
                }

                // As in the plain form, a LongId suppresses CollectionId and ItemId.
                if (collectionId != null && longId == null) {
                    byteWriter.writeByte(1);
                    byteWriter.writeByte(collectionId.length());
                    byteWriter.writeBytes(collectionId);
                }

                if (collectionName != null) {
                    byteWriter.writeByte(2);
                    byteWriter.writeByte(collectionName.length());
                    byteWriter.writeBytes(collectionName);
                }

                if (itemId != null && longId == null) {
                    byteWriter.writeByte(3);
                    byteWriter.writeByte(itemId.length());
                    byteWriter.writeBytes(itemId);
                }

                if (longId != null) {
                    byteWriter.writeByte(4);
                    byteWriter.writeByte(longId.length());
                    byteWriter.writeBytes(longId);
                }

                if (parentId != null) {
                    byteWriter.writeByte(5);
                    byteWriter.writeByte(parentId.length());
                    byteWriter.writeBytes(parentId);
                }

                if (occurrence != null) {
                    byteWriter.writeByte(6);
                    byteWriter.writeByte(occurrence.length());
                    byteWriter.writeBytes(occurrence);
                }

                // The base getSaveInSent returns false, not null, so tag 7 is written unless a
                // subclass returns null and the client has no multipart setting.
                if (saveInSent != null || acceptMultiPart != null) {
                    byteWriter.writeByte(7);
                    // always 1
                    byteWriter.writeByte(1);
                    // The value byte is 0 for neither, 1 for SaveInSent only, 2 for multipart "T"
                    // only and 3 for both.
                    if (saveInSent != null && saveInSent) {
                        if (acceptMultiPart != null && acceptMultiPart.equals("T")) {
                            byteWriter.writeByte(3);
                        } else {
                            byteWriter.writeByte(1);
                        }
                    } else {
                        if (acceptMultiPart != null && acceptMultiPart.equals("T")) {
                            byteWriter.writeByte(2);
                        } else {
                            byteWriter.writeByte(0);
                        }
                    }
                }

                if (roundTripId != null) {
                    byteWriter.writeByte(8);
                    byteWriter.writeByte(roundTripId.length());
                    byteWriter.writeBytes(roundTripId);
                }

                byteWriter.flush();

                // Base64 encode the binary query without line wrapping
                byte[] bytes = os.toByteArray();
                // NO_WRAP keeps line breaks out of the encoded value, so it stays a single URI
                // component.
                int flags = Base64.NO_WRAP;

                String value = Base64.encodeToString(bytes, flags);
                setURI(mClient.makeRequestUri(EAS.ACTIVESYNC_PATH, value));
            }
        } catch (IOException e1) {
            // Both encoding failures and stream failures reach the caller as SetURIException.
            throw new SetURIException(e1);
        }
    }

    /**
     * This runs from the constructor, so any subclass override it reaches, such as getCommand,
     * runs before the subclass constructor body.
     */
    private void setHeaders() {
        AuthInfo auth = mClient.getAuth();
        EASVersion clientVersion = auth.getProtocolVersion();
        String policyKey = auth.getPolicyKey();
        String useQueryParam = auth.getUsePlainQueryOnly();

        // In the base64 form the locale, version, policy key and multipart flag travel in the URI,
        // so these headers are set only for the plain form.
        if (usePlainTextQuery(clientVersion, useQueryParam, policyKey)) {
            // Set locale accept-language header
            Locale l = mClient.getLocale();
            // Locale "en_US" becomes "en-US". The header is skipped for 12.1, which reaches this
            // branch only through the "T" option or a key that is not all digits.
            if (clientVersion.compareTo(EASVersion.EAS_12_1) != 0) {
                if (l != null) {
                    addHeader("Accept-Language", l.toString().replace('_', '-'));
                }
            }

            String acceptMultiPart = mClient.getAcceptMultiPart();
            if (acceptMultiPart != null) {
                addHeader("MS-ASAcceptMultiPart", acceptMultiPart);
            }

            // description() is called on the command here, so the request needs a non-null command
            // at construction time.
            String commandName = getCommand().description();

            // Protocol version header, except for Autodiscover and Options
            if (!EASCommandBase.EASCommand.AUTODISCOVER.description().equals(commandName)
                    && !EASCommandBase.EASCommand.OPTIONS.description().equals(commandName)) {
                addHeader("MS-ASProtocolVersion", clientVersion.toString());
            }

            // Set PolicyKey header
            if (!TextUtils.isEmpty(policyKey)) {
                addHeader("X-MS-PolicyKey", policyKey);
            }
        }

        // Set User-Agent header
        setHeader("User-Agent", mClient.getUserAgent());

        // Set host header
        setHeader("Host", mClient.getHostUrl());

        // Host, User-Agent, Connection and X-MS-WL are set in both forms; the client's
        // authentication and extra headers are applied last.
        setHeader("Connection", "Keep-Alive");


        // Set X-MS-WL header
        setHeader("X-MS-WL", mClient.getMSWLHeaderValue());

        // Set specific authentication headers
        mClient.setAuthenticationHeader(this);

        // Set additional specific headers
        mClient.setExtraHeaders(this);
    }

    /**
     * Plain text is chosen when the version is below 12.1, when the "T" option is set, or when the
     * policy key is not all digits. A null version skips only the first check.
     */
    private boolean usePlainTextQuery(EASVersion clientVersion, String useQueryParam, String policyKey) {
        if (clientVersion != null && clientVersion.compareTo(EASVersion.EAS_12_1) < 0) {
            // 12.1 보다 낮은 버전은 plain text 쿼리만 사용한다.
            return true;
        }

        if ("T".equals(useQueryParam)) {
            return true;
        }

        if (!isValidPolicyKeyFormat(policyKey)) {
            return true;
        }

        return false;
    }

    /**
     * A key such as "-5" or "12a" fails because every character must be a digit from '0' to '9'.
     */
    public static boolean isValidPolicyKeyFormat(String policyKey) {

        // 없는건 정상임.
        if (TextUtils.isEmpty(policyKey))
            return true;

        // 숫자 외에 다른 문자가 들어 있으면, 실패이다.
        for (int i = 0; i < policyKey.length(); i++) {
            char c = policyKey.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Both setURI and setHeaders dereference the result, so a concrete request must override
        // this.
        return null;
    }

    @Override
    public String getAttachmentName() {
        return null;
    }

    @Override
    public String getCollectionId() {
        return null;
    }

    @Override
    public String getCollectionName() {
        return null;
    }

    @Override
    public String getItemId() {
        return null;
    }

    @Override
    public String getLongId() {
        return null;
    }

    @Override
    public String getOccurrence() {
        return null;
    }

    @Override
    public String getParentId() {
        return null;
    }

    @Override
    public Boolean getSaveInSent() {
        // Returns false rather than null; in the base64 form this still causes flag tag 7 to be
        // written.
        return false;
    }

    /**
     * @param l
     *
     * @return MicrosoftLocaleID
     */
    private short getLocaleId(Locale l) {
        final short defaultId = 1033; // use EN language

        // Lookup needs an exact match on the Locale: "en_IN", which is not in the table, falls
        // back to 1033, and a locale with a variant does not fall back to its language entry.
        Short id = sLocaleIDs.get(l);
        return id != null ? id : defaultId;
    }



    /**
     * @return EAS request body.
     */
    public String getRequestBody() {
        // Subclasses fill mBody, or override this method, to show the body in toString.
        return mBody;
    }

    /**
     * Return request line.
     */
    @Override
    public String toString() {
        // Request line and headers each end with CRLF; if there is a body, a blank line and the
        // body follow, and getRequestBody is used so subclass overrides apply.
        StringBuilder s = new StringBuilder();
        s.append(getRequestLine()).append("\r\n");
        for (NxConnectionHeader h : getAllHeaders()) {
            s.append(h).append("\r\n");
        }
        String body = getRequestBody();
        if (body != null) {
            s.append("\r\n");
            s.append(body);
        }
        return s.toString();
    }

    public void cleanup() {
    }

    public String toHexFormatDeviceId(final String deviceId) {
        // Uses the platform default charset. Each byte becomes two uppercase hex digits, and the
        // id is returned unchanged if formatting throws.
        byte[] bytes = deviceId.getBytes();
        StringBuilder sb = new StringBuilder();
        String hexDeviceId = deviceId;

        try {
            for (int i = 0; i < bytes.length; i++) {
                String hex = String.format("%02X", bytes[i]);
                sb.append(hex);
            }
            hexDeviceId = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hexDeviceId;
    }

    static {
        // Holds both bare-language keys and language-country keys, because lookup is by exact
        // Locale equality.
        sLocaleIDs.put(Locale.CHINESE, (short) 2052);
        sLocaleIDs.put(Locale.ENGLISH, (short) 1033);
        sLocaleIDs.put(Locale.FRENCH, (short) 1036);
        sLocaleIDs.put(Locale.GERMAN, (short) 1031);
        sLocaleIDs.put(Locale.ITALIAN, (short) 1040);
        sLocaleIDs.put(Locale.JAPANESE, (short) 1041);
        sLocaleIDs.put(Locale.KOREAN, (short) 1042);
        sLocaleIDs.put(new Locale("nl"), (short) 1043); // DUTCH
        sLocaleIDs.put(new Locale("pl"), (short) 1045); // POLISH
        sLocaleIDs.put(new Locale("cs"), (short) 1029); // CZECH
        sLocaleIDs.put(new Locale("es"), (short) 3082); // SPANISH
        sLocaleIDs.put(new Locale("ru"), (short) 1049); // RUSSIAN

        sLocaleIDs.put(new Locale("cs", "CZ"), (short) 1029); // Czech
        // (Czech Republic)
        sLocaleIDs.put(new Locale("de", "AT"), (short) 3079); // German
        // (Austria)
        sLocaleIDs.put(new Locale("de", "CH"), (short) 2055); // German
        // (Switzerland)
        sLocaleIDs.put(new Locale("de", "DE"), (short) 1031); // German
        // (Germany)
        sLocaleIDs.put(new Locale("de", "LI"), (short) 5127); // German
        // (Liechtenstein)
        sLocaleIDs.put(new Locale("en", "AU"), (short) 3081); // English
        // (Australia)
        sLocaleIDs.put(new Locale("en", "CA"), (short) 4105); // English
        // (Canada)
        sLocaleIDs.put(new Locale("en", "GB"), (short) 2057); // English
        // (Great Britain)
        sLocaleIDs.put(new Locale("en", "NZ"), (short) 5129); // English (New
        // Zealand)
        sLocaleIDs.put(new Locale("en", "SG"), (short) 18441); // English
        // (Singapore)
        sLocaleIDs.put(new Locale("en", "US"), (short) 1033); // English (United
        // States)
        sLocaleIDs.put(new Locale("es", "ES"), (short) 3082); // Spanish
        // (Spain)
        sLocaleIDs.put(new Locale("fr", "BE"), (short) 2060); // French
        // (Belgium)
        sLocaleIDs.put(new Locale("fr", "CA"), (short) 3084); // French
        // (Canada)
        sLocaleIDs.put(new Locale("fr", "CH"), (short) 4108); // French
        // (Switzerland)
        sLocaleIDs.put(new Locale("fr", "FR"), (short) 1036); // French
        // (France)
        sLocaleIDs.put(new Locale("it", "CH"), (short) 2064); // Italian
        // (Switzerland)
        sLocaleIDs.put(new Locale("it", "IT"), (short) 1040); // Italian (Italy)
        sLocaleIDs.put(new Locale("ja", "JP"), (short) 1041); // Japanese
        // (Japan)
        sLocaleIDs.put(new Locale("ko", "KR"), (short) 1042); // Korean (Korea)
        sLocaleIDs.put(new Locale("nl", "BE"), (short) 2067); // Dutch
        // (Belgium)
        sLocaleIDs.put(new Locale("nl", "NL"), (short) 1043); // Dutch
        // (Netherlands)
        sLocaleIDs.put(new Locale("pl", "PL"), (short) 1045); // Polish
        // (Poland)
        sLocaleIDs.put(new Locale("ru", "RU"), (short) 1049); // Russian
        // (Russia)
        sLocaleIDs.put(new Locale("zh", "CN"), (short) 2052); // Chinese
        // (China)
        sLocaleIDs.put(new Locale("zh", "TW"), (short) 1028); // Chinese
        // (Taiwan)
    }
}
