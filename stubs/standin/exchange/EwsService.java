// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import com.sun.net.httpserver.HttpExchange;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exchange Web Services at /EWS/Exchange.asmx, as far as a meeting forward needs it: FindItem
 * of the meeting items of a distinguished folder (inbox, calendar) whose clean Global Object ID
 * (PSETID_Meeting 0x23) equals the constant, and CreateItem of a ForwardItem of such an item,
 * which sends it: a copy is kept in Sent Items (SendAndSaveCopy) and one delivered to the
 * owner's Inbox when the owner is among the recipients. Item ids are base64 of the LongId.
 */
final class EwsService {

    static final String PATH = "/EWS/Exchange.asmx";
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String PSETID_MEETING = "6ED8DA90-450B-101B-98DA-00AA003F1323";

    private final Mailbox mMailbox;

    private EwsService(Mailbox mailbox) {
        mMailbox = mailbox;
    }

    static void register(StandInServer server, Mailbox mailbox) {
        server.addContext(PATH, new EwsService(mailbox)::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            if (StandInServer.authenticate(exchange, mMailbox) == null) {
                reply = Reply.status(401);
                reply.headers.put("WWW-Authenticate", "Basic realm=\"stand-in\"");
            } else {
                reply = answer(read(exchange));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = envelope(500, "<s:Fault><faultcode>a:ErrorInternalServerError</faultcode><faultstring>"
                    + String.valueOf(e).replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></s:Fault>");
        }
        StandInServer.send(exchange, reply);
    }

    /** The request as its operation's name and, for each element or attribute name met, its last value. */
    private static Map<String, List<String>> read(HttpExchange exchange) throws Exception {
        // The request is flattened into attribute values plus the texts of EmailAddress and
        // NewBodyContent, so the recipient list an address came from (To, Cc or Bcc) is lost; a
        // real EWS server reads the whole request by its schema.
        Map<String, List<String>> request = new HashMap<>();
        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(exchange.getRequestBody(), null);
        boolean inBody = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (inBody && !request.containsKey("operation")) {
                request.put("operation", new ArrayList<>(List.of(name)));
            }
            inBody |= "Body".equals(name) && SOAP.equals(parser.getNamespace());
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                request.computeIfAbsent(name + "@" + parser.getAttributeName(i), k -> new ArrayList<>())
                        .add(parser.getAttributeValue(i));
            }
            if ("EmailAddress".equals(name) || "NewBodyContent".equals(name)) {
                request.computeIfAbsent(name, k -> new ArrayList<>()).add(parser.nextText());
            }
        }
        return request;
    }

    private static String first(Map<String, List<String>> request, String key) {
        List<String> values = request.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private Reply answer(Map<String, List<String>> request) {
        String operation = first(request, "operation");
        if ("FindItem".equals(operation)) {
            return findItem(request);
        }
        if ("CreateItem".equals(operation) && request.containsKey("ReferenceItemId@Id")) {
            return forwardItem(request);
        }
        // Every operation except FindItem and a CreateItem that references an item gets this
        // fault, whereas a real EWS server offers many more operations.
        return envelope(500, "<s:Fault><faultcode>a:ErrorInvalidRequest</faultcode><faultstring>"
                + operation + " is not offered here</faultstring></s:Fault>");
    }

    private Reply findItem(Map<String, List<String>> request) {
        String folderName = first(request, "DistinguishedFolderId@Id");
        String constant = first(request, "Constant@Value");
        // Only a restriction on property 0x23 of PSETID_Meeting with a Constant value is
        // understood, and it is always treated as equality; a real EWS server evaluates general
        // restrictions.
        if (!PSETID_MEETING.equalsIgnoreCase(first(request, "ExtendedFieldURI@PropertySetId"))
                || !"35".equals(first(request, "ExtendedFieldURI@PropertyId")) || constant == null) {
            return response("FindItem", "Error", "ErrorInvalidRestriction", "");
        }
        // Only the distinguished ids calendar and inbox map to a folder type here; a real EWS
        // server resolves the other distinguished folder ids too.
        Mailbox.Folder folder = mMailbox.folderOfType("calendar".equals(folderName) ? 8 : "inbox".equals(folderName) ? 2 : -1);
        if (folder == null) {
            return response("FindItem", "Error", "ErrorFolderNotFound", "");
        }
        byte[] wanted = Base64.getMimeDecoder().decode(constant);
        StringBuilder items = new StringBuilder();
        int count = 0;
        synchronized (mMailbox) {
            for (Mailbox.Item item : folder.items) {
                byte[] goid = goid(item);
                if (goid != null && Arrays.equals(DirectoryMeetings.cleanGlobalObjectId(goid), wanted)) {
                    String tag = folder.type == 8 ? "CalendarItem" : "MeetingRequest";
                    items.append("<t:").append(tag).append("><t:ItemId Id=\"").append(itemId(folder, item))
                            .append("\" ChangeKey=\"").append(item.modified).append("\"/></t:").append(tag).append('>');
                    count++;
                }
            }
        }
        return response("FindItem", "Success", "NoError", "<m:RootFolder TotalItemsInView=\"" + count
                + "\" IncludesLastItemInRange=\"true\"><t:Items>" + items + "</t:Items></m:RootFolder>");
    }

    /** The Global Object ID of a meeting request (its GlobalObjId) or of a calendar item (from its UID). */
    private static byte[] goid(Mailbox.Item item) {
        String globalObjId = item.properties.get("Email:MeetingRequest/Email:GlobalObjId");
        if (globalObjId != null) {
            return Base64.getMimeDecoder().decode(globalObjId);
        }
        String uid = item.properties.get("Calendar:UID");
        if (uid == null) {
            return null;
        }
        if (uid.length() >= 40 && uid.length() % 2 == 0 && uid.matches("(?i)040000008200E00074C5B7101A82E008[0-9A-F]*")) {
            byte[] id = new byte[uid.length() / 2];
            for (int i = 0; i < id.length; i++) {
                id[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
            }
            return id;
        }
        return DirectoryMeetings.globalObjectId(uid);
    }

    private static String itemId(Mailbox.Folder folder, Mailbox.Item item) {
        return Base64.getEncoder().encodeToString(DirectoryCommands.longId(folder, item).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the forward of the referenced meeting item to the ToRecipients. */
    private Reply forwardItem(Map<String, List<String>> request) {
        List<String> recipients = request.getOrDefault("EmailAddress", List.of());
        if (recipients.isEmpty()) {
            return response("CreateItem", "Error", "ErrorInvalidRecipients", "<m:Items/>");
        }
        synchronized (mMailbox) {
            Object[] found;
            try {
                found = DirectoryCommands.byLongId(mMailbox, new String(Base64.getMimeDecoder().decode(
                        first(request, "ReferenceItemId@Id")), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                found = null;
            }
            if (found == null) {
                return response("CreateItem", "Error", "ErrorItemNotFound", "<m:Items/>");
            }
            Mailbox.Item original = (Mailbox.Item) found[1];
            String changeKey = first(request, "ReferenceItemId@ChangeKey");
            if (changeKey != null && !changeKey.equals(String.valueOf(original.modified))) {
                return response("CreateItem", "Error", "ErrorIrresolvableConflict", "<m:Items/>");
            }
            StringBuilder to = new StringBuilder();
            for (String address : recipients) {
                to.append(to.length() > 0 ? ", " : "").append(address.trim());
            }
            String subject = original.properties.getOrDefault("Email:Subject",
                    original.properties.getOrDefault("Calendar:Subject", ""));
            String text = first(request, "NewBodyContent");
            boolean deliver = false;
            for (String address : recipients) {
                deliver |= address.trim().equalsIgnoreCase(mMailbox.owner);
            }
            // MessageDisposition is read but has no effect: a Sent Items copy is filed whenever
            // that folder exists, and the forward reaches no one except the owner's Inbox. A real
            // EWS server honors SaveOnly, SendOnly and SendAndSaveCopy and delivers to every
            // recipient.
            for (Mailbox.Folder folder : new Mailbox.Folder[]{mMailbox.folderOfType(5),
                    deliver ? mMailbox.folderOfType(2) : null}) {
                if (folder == null) {
                    continue;
                }
                Mailbox.Item forward = new Mailbox.Item(mMailbox.newId());
                forward.properties.put("Email:To", to.toString());
                forward.properties.put("Email:From", DirectoryMeetings.address(mMailbox, mMailbox.owner));
                forward.properties.put("Email:Subject", "FW: " + subject);
                forward.properties.put("Email:DateReceived",
                        DirectoryCommands.utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date()));
                forward.properties.put("Email:Read", folder.type == 5 ? "1" : "0");
                forward.properties.put("Email:MessageClass", "IPM.Schedule.Meeting.Request");
                for (Map.Entry<String, String> p : original.properties.entrySet()) {
                    if (p.getKey().startsWith("Email:MeetingRequest/")) {
                        forward.properties.put(p.getKey(), p.getValue());
                    }
                }
                if (!forward.properties.containsKey("Email:MeetingRequest/Email:GlobalObjId")) {
                    byte[] goid = goid(original);
                    forward.properties.put("Email:MeetingRequest/Email:GlobalObjId", Base64.getEncoder().encodeToString(goid));
                }
                forward.properties.put("Email2:ConversationId", DirectoryMeetings.conversationId(subject));
                forward.body = (text == null ? "" : text + "\n\n") + (original.body == null ? "" : original.body);
                mMailbox.addItem(folder, forward);
            }
        }
        return response("CreateItem", "Success", "NoError", "<m:Items/>");
    }

    private static Reply response(String operation, String responseClass, String code, String content) {
        return envelope(200, "<m:" + operation + "Response xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES
                + "\"><m:ResponseMessages><m:" + operation + "ResponseMessage ResponseClass=\"" + responseClass
                + "\"><m:ResponseCode>" + code + "</m:ResponseCode>" + content + "</m:" + operation
                + "ResponseMessage></m:ResponseMessages></m:" + operation + "Response>");
    }

    private static Reply envelope(int status, String body) {
        Reply reply = Reply.status(status);
        reply.headers.put("Content-Type", "text/xml; charset=utf-8");
        reply.body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Header>"
                + "<h:ServerVersionInfo MajorVersion=\"15\" MinorVersion=\"1\" MajorBuildNumber=\"2507\" "
                + "MinorBuildNumber=\"6\" xmlns:h=\"" + TYPES + "\"/></s:Header><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        return reply;
    }
}
