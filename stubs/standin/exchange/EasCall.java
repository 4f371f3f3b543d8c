// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import com.sun.net.httpserver.HttpExchange;

import org.kxml2.kdom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * One ActiveSync request as the server reads it: the command and the device from the query
 * (plain or base64, MS-ASHTTP), the headers that matter, and the body.
 */
final class EasCall {

    /** Command codes of the base64 query. */
    private static final String[] COMMANDS = {"Sync", "SendMail", "SmartForward", "SmartReply", "GetAttachment",
            null, null, null, null, "FolderSync", "FolderCreate", "FolderDelete", "FolderUpdate", "MoveItems",
            "GetItemEstimate", "MeetingResponse", "Search", "Settings", "Ping", "ItemOperations", "Provision",
            "ResolveRecipients", "ValidateCert", "Find"};
    /** Parameter tags of the base64 query. */
    private static final String[] PARAMETERS = {"AttachmentName", "CollectionId", "CollectionName", "ItemId",
            "LongId", "ParentId", "Occurrence", "Options", "User"};

    final String method;
    final String command;
    final String deviceId;
    final String policyKey;
    final String protocolVersion;
    final Map<String, String> parameters = new HashMap<>();
    final String contentType;
    final byte[] body;
    /** The user that the Authorization header names and proves, or null. */
    String user;

    EasCall(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        body = readAll(exchange.getRequestBody());
        String query = exchange.getRequestURI().getRawQuery();
        String policy = exchange.getRequestHeaders().getFirst("X-MS-PolicyKey");
        String version = exchange.getRequestHeaders().getFirst("MS-ASProtocolVersion");
        if (query != null && !query.contains("Cmd=")) {
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(query)).order(ByteOrder.LITTLE_ENDIAN);
            int v = b.get() & 0xff;
            version = (v / 10) + "." + (v % 10);
            int code = b.get();
            command = code >= 0 && code < COMMANDS.length ? COMMANDS[code] : null;
            b.getShort(); // locale
            deviceId = string(b, b.get() & 0xff);
            int keyLength = b.get() & 0xff;
            if (keyLength == 4) {
                policy = String.valueOf(b.getInt() & 0xffffffffL);
            }
            // The device type is read past and dropped here; the real server records it for the
            // device.
            string(b, b.get() & 0xff); // device type
            while (b.hasRemaining()) {
                int tag = b.get() & 0xff;
                String value = string(b, b.get() & 0xff);
                if (tag < PARAMETERS.length) {
                    parameters.put(PARAMETERS[tag], value);
                }
            }
        } else {
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        parameters.put(pair.substring(0, eq),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name()));
                    }
                }
            }
            command = parameters.get("Cmd");
            deviceId = parameters.get("DeviceId");
        }
        policyKey = policy;
        protocolVersion = version;
    }

    private static String string(ByteBuffer b, int length) {
        byte[] bytes = new byte[length];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The WBXML body as an element tree, or null when there is no body. */
    Element wbxml() throws IOException {
        return body.length == 0 ? null : Wbxml.read(body);
    }
}
