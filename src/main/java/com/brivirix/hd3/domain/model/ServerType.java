package com.brivirix.hd3.domain.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

/**
 * The kind of ActiveSync server an account talks to, detected from the host name and from the
 * headers of the OPTIONS reply (as JSON, header name to value). The type is stored with the
 * account as the text of getType(), which is the constant's name; Unknown is stored as "", so
 * that a later detection may still fill it.
 */
public enum ServerType {
    /** Microsoft Exchange on premises. */
    Exchange("Exchange"),
    /** Exchange Online: Office 365 and Outlook.com. */
    Office365("Office365"),
    /** Google's ActiveSync service (G Suite / Gmail). */
    Gmail("Gmail"),
    /** A server that speaks ActiveSync but is none of the known products. */
    ExchangeClone("ExchangeClone"),
    /**
     * A clone whose own ActiveSync level (MS-Server-ActiveSync) is below 14 although it offers
     * 14.0 or later; it is kept to the versions before 14.0.
     */
    ExchangeCloneRestricted("ExchangeCloneRestricted"),
    /**
     * Markers are tried in declaration order and the first hit wins, so an earlier product beats a
     * later one when both appear.
     */
    Kerio("Kerio", "kerio"),
    MailEnable("MailEnable", "mailenable"),
    LetMobile("LetMobile", "letmobile"),
    /**
     * Markers must be lower case, as they are matched against the lower-cased header text.
     */
    Tine20Org("Tine20Org", "tine20", "tine 2.0"),
    MDaemon("MDaemon", "mdairsync", "mdaemon"),
    Zimbra("Zimbra", "zimbra"),
    IBMNotesTraveler("IBMNotesTraveler", "traveler", "lotus", "domino"),
    /** Nothing could be told from the reply. */
    Unknown("");

    private static final String SERVER_ACTIVESYNC = "MS-Server-ActiveSync";
    private static final String PROTOCOL_VERSIONS = "MS-ASProtocolVersions";

    private final String mType;
    /** The product's markers, looked for in the header names and values, lower case. */
    private final String[] mMarkers;

    ServerType(String type, String... markers) {
        mType = type;
        mMarkers = markers;
    }

    public String getType() {
        return mType;
    }

    /**
     * What a server's type is, as far as it can be told from the OPTIONS headers (JSON) and the
     * host name.
     */
    public static final class ExtraData {
        private final ServerType mServerType;

        ExtraData(ServerType serverType) {
            mServerType = serverType;
        }

        public String getType() {
            return mServerType.getType();
        }
    }

    /**
     * Detects the server type: Google and Microsoft hosts by name, the known products by their
     * markers in the headers, Exchange by its IIS front end, any other ActiveSync server as a
     * clone.
     */
    public static ExtraData getTypeData(String headersJson, String hostAddress) {
        // Host names come before the headers, so a Google or Microsoft host is typed by name even
        // when the OPTIONS reply is empty or unreadable.
        if (isGoogleHost(hostAddress)) {
            return new ExtraData(Gmail);
        }
        if (isOffice365Host(hostAddress) || isHotmailHost(hostAddress)) {
            return new ExtraData(Office365);
        }

        JSONObject headers = parse(headersJson);
        // Names and values are joined as "name: value" lines, so one contains() test per marker
        // searches both.
        StringBuilder all = new StringBuilder();
        for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
            String key = keys.next();
            all.append(key).append(": ").append(headers.optString(key)).append('\n');
        }
        // Locale.US keeps lower casing the same on every device locale, such as Turkish with its
        // dotted I.
        String text = all.toString().toLowerCase(Locale.US);

        // Exchange, Office365, Gmail, the clone types and Unknown have no markers and never match
        // here.
        for (ServerType type : values()) {
            for (String marker : type.mMarkers) {
                if (text.contains(marker)) {
                    return new ExtraData(type);
                }
            }
        }

        // An MS-Server-ActiveSync header behind an IIS front end counts as Exchange; without the
        // front end it falls to the clone checks.
        String serverVersion = header(headers, SERVER_ACTIVESYNC);
        if (serverVersion != null && isMicrosoftFrontEnd(headers)) {
            return new ExtraData(Exchange);
        }

        String versions = header(headers, PROTOCOL_VERSIONS);
        // With neither version header there is no sign of ActiveSync, so nothing is told.
        if (versions == null && serverVersion == null) {
            return new ExtraData(Unknown);
        }
        // For example, a server at 12.1 whose version list reaches 14.1 is restricted; a server at
        // 14.x is a plain clone.
        if (serverVersion != null && versions != null
                && EASVersion.getProtocolVersionDouble(majorOf(serverVersion)) < 14.0
                && highestOf(versions) >= 14.0) {
            return new ExtraData(ExchangeCloneRestricted);
        }
        return new ExtraData(ExchangeClone);
    }

    /** Exchange on premises or Exchange Online. */
    public static boolean isGenuineExchange(String serverType) {
        // Compares the stored text, so null or "" (Unknown) is never genuine Exchange.
        return Exchange.mType.equals(serverType) || Office365.mType.equals(serverType);
    }

    public static boolean isIBMNotesTraveler(String serverType) {
        return IBMNotesTraveler.mType.equals(serverType);
    }

    public static boolean isGmailServer(String serverType) {
        return Gmail.mType.equals(serverType);
    }

    /** A Zimbra server on a protocol version before 14.0. */
    public static boolean isOldZimbra(String serverType, double protocolVersion) {
        return Zimbra.mType.equals(serverType) && protocolVersion < 14.0;
    }

    /** SMS items are synced by Exchange 2010 and later, on premises or online, only. */
    public static boolean isSMSSupported(String serverType) {
        return isGenuineExchange(serverType);
    }

    /**
     * Google hosts and every known server type other than Exchange get one BodyPreference per
     * request instead of several; an unknown (empty) type gets several.
     */
    public static boolean isServerTypeUseSingleBodyPreference(String serverType, boolean googleHost) {
        // TextUtils.isEmpty covers null as well as the "" stored for Unknown.
        return googleHost || (!TextUtils.isEmpty(serverType) && !isGenuineExchange(serverType));
    }

    /** Google's ActiveSync host, m.google.com, or another host of google.com. */
    public static boolean isGoogleHost(String hostAddress) {
        String host = normalize(hostAddress);
        // The leading dot keeps hosts such as notgoogle.com out.
        return host.equals("google.com") || host.endsWith(".google.com");
    }

    /** Outlook.com (formerly Hotmail) hosts: eas.outlook.com and the hotmail.com and live.com ones. */
    public static boolean isHotmailHost(String hostAddress) {
        String host = normalize(hostAddress);
        // Only eas.outlook.com matches among outlook.com hosts; the others fall through to header
        // detection.
        return host.equals("eas.outlook.com")
                || host.equals("hotmail.com") || host.endsWith(".hotmail.com")
                || host.equals("live.com") || host.endsWith(".live.com");
    }

    /** The Office 365 hosts. */
    private static boolean isOffice365Host(String hostAddress) {
        String host = normalize(hostAddress);
        // Exact names only; any other host on Exchange Online is told by its headers.
        return host.equals("outlook.office365.com") || host.equals("outlook.office.com")
                || host.equals("m.outlook.com");
    }

    /** IIS in front, as Exchange has it: its Server, X-Powered-By or front end headers. */
    private static boolean isMicrosoftFrontEnd(JSONObject headers) {
        String server = header(headers, "Server");
        String poweredBy = header(headers, "X-Powered-By");
        return (server != null && server.toLowerCase(Locale.US).contains("microsoft-iis"))
                || (poweredBy != null && poweredBy.toLowerCase(Locale.US).contains("asp.net"))
                || header(headers, "X-FEServer") != null
                || header(headers, "X-BEServer") != null
                || header(headers, "X-CalculatedBETarget") != null;
    }

    /** The host name in lower case without a port, "" when missing. */
    private static String normalize(String hostAddress) {
        if (hostAddress == null) {
            return "";
        }
        String host = hostAddress.trim().toLowerCase(Locale.US);
        // Cuts at the first colon: "M.Google.com:443" gives "m.google.com".
        int colon = host.indexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    private static JSONObject parse(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException ignore) {
                // not headers: nothing to tell from
            }
        }
        // Empty or broken JSON gives an empty object, so without a known host detection ends as
        // Unknown.
        return new JSONObject();
    }

    /** The value of the header of that name, in any case, or null. */
    private static String header(JSONObject headers, String name) {
        for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // HTTP header names are case-insensitive, so keys are compared ignoring case; the
            // first match wins.
            if (key.equalsIgnoreCase(name)) {
                return headers.optString(key, null);
            }
        }
        return null;
    }

    /** "14.3.123.4" gives "14.3"; a value with fewer parts is returned as it is. */
    private static String majorOf(String version) {
        // split takes a regular expression, so the dot is escaped.
        String[] parts = version.trim().split("\\.");
        return parts.length >= 2 ? parts[0] + "." + parts[1] : version.trim();
    }

    /** The highest version of a comma separated list. */
    private static double highestOf(String versions) {
        // Starting from 0 with Math.max, the result is never negative.
        double highest = 0;
        // Entries are passed as the header lists them, untrimmed.
        for (String version : versions.split(",")) {
            highest = Math.max(highest, EASVersion.getProtocolVersionDouble(version));
        }
        return highest;
    }
}
