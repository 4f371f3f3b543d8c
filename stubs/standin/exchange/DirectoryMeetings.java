// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import org.kxml2.kdom.Element;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Meetings: the MeetingResponse command on a meeting request the mailbox holds, the owner's
 * free/busy computed from the calendar items, and the meeting request that the setting
 * "meeting.request" (subject|start|end|location|UID|organizer, times as 20300105T150000Z) puts
 * into the Inbox at start, as a meeting invitation would arrive.
 */
final class DirectoryMeetings {

    private static final String NS = "MeetingResponse:";
    private static final String MEETING = "Email:MeetingRequest/Email:";
    private static final String GOID_BYTE_ARRAY_ID = "040000008200E00074C5B7101A82E008";

    private DirectoryMeetings() {
    }

    static void register(StandInServer server, Mailbox mailbox) {
        server.addCommand("MeetingResponse", DirectoryMeetings::meetingResponse);
        String request = mailbox.settings.getProperty("meeting.request");
        Mailbox.Folder inbox = mailbox.folderOfType(2);
        if (request != null && inbox != null) {
            mailbox.addItem(inbox, meetingRequest(mailbox, request.split("\\|", -1)));
        }
    }

    private static Mailbox.Item meetingRequest(Mailbox mailbox, String[] m) {
        String organizer = m.length > 5 && !m[5].trim().isEmpty() ? m[5].trim() : mailbox.users.keySet().stream()
                .filter(u -> !u.equals(mailbox.owner)).findFirst().orElse(mailbox.owner);
        // sent a week before the meeting
        Date sent = new Date(DirectoryCommands.date(m[1].trim()).getTime() - 7 * 24 * 3600 * 1000L);
        String now = DirectoryCommands.utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(sent);
        Mailbox.Item item = new Mailbox.Item(mailbox.newId());
        item.properties.put("Email:To", address(mailbox, mailbox.owner));
        item.properties.put("Email:From", address(mailbox, organizer));
        item.properties.put("Email:Subject", m[0]);
        item.properties.put("Email:DateReceived", now);
        item.properties.put("Email:DisplayTo", DirectoryCommands.gal(mailbox, mailbox.owner)[0]);
        item.properties.put("Email:ThreadTopic", m[0]);
        item.properties.put("Email:Importance", "1");
        item.properties.put("Email:Read", "0");
        item.properties.put("Email:MessageClass", "IPM.Schedule.Meeting.Request");
        item.properties.put(MEETING + "AllDayEvent", "0");
        item.properties.put(MEETING + "StartTime", extended(m[1]));
        item.properties.put(MEETING + "DtStamp", now);
        item.properties.put(MEETING + "EndTime", extended(m[2]));
        item.properties.put(MEETING + "InstanceType", "0");
        item.properties.put(MEETING + "Location", m[3]);
        item.properties.put(MEETING + "Organizer", address(mailbox, organizer));
        item.properties.put(MEETING + "ResponseRequested", "1");
        item.properties.put(MEETING + "Sensitivity", "0");
        item.properties.put(MEETING + "BusyStatus", "2");
        item.properties.put(MEETING + "TimeZone", Base64.getEncoder().encodeToString(new byte[172]));
        item.properties.put(MEETING + "GlobalObjId", Base64.getEncoder().encodeToString(globalObjectId(m[4])));
        item.properties.put("Email2:ConversationId", conversationId(m[0]));
        item.properties.put("Email2:ConversationIndex", conversationIndex(sent, m[0]));
        item.body = "You are invited to " + m[0] + " (" + m[3] + ").";
        return item;
    }

    /** "Display Name" <address>, as the GAL names the user. */
    static String address(Mailbox mailbox, String address) {
        return "\"" + DirectoryCommands.gal(mailbox, address)[0] + "\" <" + address + ">";
    }

    /** A compact UTC time (20300105T150000Z) in the extended form (2030-01-05T15:00:00.000Z). */
    private static String extended(String compact) {
        Date date = DirectoryCommands.date(compact.trim());
        return DirectoryCommands.utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
    }

    private static String compact(String text) {
        Date date = DirectoryCommands.date(text);
        return date == null ? text : DirectoryCommands.utc("yyyyMMdd'T'HHmmss'Z'").format(date);
    }

    /**
     * The Global Object ID (MS-OXOCAL 2.2.1.27) of a meeting with that iCalendar UID: the "vCal-Uid"
     * form, no instance date, no creation time.
     */
    static byte[] globalObjectId(String uid) {
        byte[] uidBytes = uid.getBytes(StandardCharsets.UTF_8);
        byte[] marker = "vCal-Uid".getBytes(StandardCharsets.US_ASCII);
        int dataLength = marker.length + 4 + uidBytes.length + 1;
        ByteBuffer goid = ByteBuffer.allocate(40 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16; i++) {
            goid.put((byte) Integer.parseInt(GOID_BYTE_ARRAY_ID.substring(2 * i, 2 * i + 2), 16));
        }
        goid.putInt(0).putLong(0).putLong(0).putInt(dataLength);
        goid.put(marker).putInt(1).put(uidBytes).put((byte) 0);
        return goid.array();
    }

    /** The clean Global Object ID: the instance date bytes (16 to 19) zero. */
    static byte[] cleanGlobalObjectId(byte[] goid) {
        byte[] clean = goid.clone();
        if (clean.length > 20) {
            Arrays.fill(clean, 16, 20, (byte) 0);
        }
        return clean;
    }

    /** The conversation of a thread topic: the first 16 bytes of its MD5, base64 (as opaque data is kept). */
    static String conversationId(String topic) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(topic.toLowerCase().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(md5);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A conversation index header (MS-OXOMSG 2.2.1.3): a reserved byte, the top 5 bytes of the
     * FILETIME, and the conversation's GUID (here the 16 bytes of its ConversationId).
     */
    static String conversationIndex(Date date, String topic) {
        long fileTime = (date.getTime() + 11644473600000L) * 10000L;
        ByteBuffer index = ByteBuffer.allocate(22);
        index.put((byte) 1);
        for (int shift = 56; shift >= 24; shift -= 8) {
            index.put((byte) (fileTime >>> shift));
        }
        index.put(Base64.getDecoder().decode(conversationId(topic)));
        return Base64.getEncoder().encodeToString(index.array());
    }

    /**
     * MeetingResponse: for each Request (by CollectionId and RequestId, or LongId), the meeting
     * request's calendar item is created or updated with the response (removed on decline), the
     * request is removed from its folder, and with SendResponse the reply is filed in Sent Items.
     * Status 2 for a request that is no meeting request or an unknown response.
     */
    private static Reply meetingResponse(EasCall call, Mailbox mailbox) throws Exception {
        Element request = call.wbxml();
        List<Element> results = new java.util.ArrayList<>();
        synchronized (mailbox) {
            for (Element r : Wbxml.children(request, "Request")) {
                String requestId = Wbxml.text(r, "RequestId");
                String longId = Wbxml.text(r, "LongId");
                Mailbox.Folder folder = null;
                Mailbox.Item item = null;
                if (longId != null) {
                    Object[] found = DirectoryCommands.byLongId(mailbox, longId);
                    folder = found == null ? null : (Mailbox.Folder) found[0];
                    item = found == null ? null : (Mailbox.Item) found[1];
                } else {
                    folder = mailbox.folder(Wbxml.text(r, "CollectionId"));
                    item = folder == null || requestId == null ? null : folder.item(requestId);
                }
                String response = Wbxml.text(r, "UserResponse");
                String calendarId = null;
                String status;
                if (item == null || item.properties.get(MEETING + "GlobalObjId") == null
                        || response == null || !response.matches("[123]")) {
                    status = "2";
                } else {
                    calendarId = respond(mailbox, folder, item, Integer.parseInt(response),
                            Wbxml.child(r, "SendResponse"));
                    status = "1";
                }
                results.add(Wbxml.el(NS, "Result", requestId == null ? null : Wbxml.el(NS, "RequestId", requestId),
                        Wbxml.el(NS, "Status", status), calendarId == null ? null : Wbxml.el(NS, "CalendarId", calendarId)));
            }
        }
        return Reply.wbxml(Wbxml.el(NS, "MeetingResponse", results));
    }

    /** Does the response; the server id of the calendar item, or null when it was declined. */
    private static String respond(Mailbox mailbox, Mailbox.Folder folder, Mailbox.Item request, int response,
                                  Element sendResponse) {
        String uid = uid(request.properties.get(MEETING + "GlobalObjId"));
        Mailbox.Folder calendar = mailbox.folderOfType(8);
        Mailbox.Item event = null;
        for (Mailbox.Item item : calendar == null ? List.<Mailbox.Item>of() : calendar.items) {
            if (uid.equals(item.properties.get("Calendar:UID"))) {
                event = item;
            }
        }
        String calendarId = null;
        if (response == 3) {
            if (event != null) {
                mailbox.deleteItem(calendar, event);
            }
        } else if (calendar != null) {
            boolean created = event == null;
            if (created) {
                event = new Mailbox.Item(mailbox.newId());
            }
            String organizer = request.properties.get(MEETING + "Organizer");
            event.properties.put("Calendar:TimeZone", request.properties.get(MEETING + "TimeZone"));
            event.properties.put("Calendar:DtStamp", compact(request.properties.get(MEETING + "DtStamp")));
            event.properties.put("Calendar:StartTime", compact(request.properties.get(MEETING + "StartTime")));
            event.properties.put("Calendar:Subject", request.properties.get("Email:Subject"));
            event.properties.put("Calendar:UID", uid);
            event.properties.put("Calendar:OrganizerName", organizer.replaceAll("\\s*<.*", "").replace("\"", ""));
            event.properties.put("Calendar:OrganizerEmail", organizer.replaceAll(".*<|>.*", ""));
            event.properties.put("Calendar:Location", request.properties.get(MEETING + "Location"));
            event.properties.put("Calendar:EndTime", compact(request.properties.get(MEETING + "EndTime")));
            event.properties.put("Calendar:Sensitivity", "0");
            // busy when accepted, tentative when tentatively accepted
            event.properties.put("Calendar:BusyStatus", response == 1 ? "2" : "1");
            event.properties.put("Calendar:AllDayEvent", "0");
            event.properties.put("Calendar:MeetingStatus", "3");
            // ResponseType: 2 tentative, 3 accepted
            event.properties.put("Calendar:ResponseType", response == 1 ? "3" : "2");
            if (created) {
                mailbox.addItem(calendar, event);
            } else {
                mailbox.changeItem(event);
            }
            calendarId = event.serverId;
        }
        mailbox.deleteItem(folder, request);
        Mailbox.Folder sent = mailbox.folderOfType(5);
        // The reply is only filed in Sent Items and nothing goes to the organizer, while an
        // ActiveSync server with SendResponse also sends the response to the organizer.
        if (sendResponse != null && sent != null) {
            String[] verbs = {"Accepted", "Tentative", "Declined"};
            String[] classes = {"Pos", "Tent", "Neg"};
            Mailbox.Item reply = new Mailbox.Item(mailbox.newId());
            reply.properties.put("Email:To", request.properties.get(MEETING + "Organizer"));
            reply.properties.put("Email:From", address(mailbox, mailbox.owner));
            reply.properties.put("Email:Subject", verbs[response - 1] + ": " + request.properties.get("Email:Subject"));
            reply.properties.put("Email:DateReceived", DirectoryCommands.utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date()));
            reply.properties.put("Email:Read", "1");
            reply.properties.put("Email:MessageClass", "IPM.Schedule.Meeting.Resp." + classes[response - 1]);
            Element body = Wbxml.child(sendResponse, "Body");
            reply.body = body == null ? "" : Wbxml.text(body, "Data");
            mailbox.addItem(sent, reply);
        }
        return calendarId;
    }

    /** The iCalendar UID a GlobalObjId (base64) carries: its vCal-Uid, else the id in hex. */
    static String uid(String globalObjId) {
        byte[] id = Base64.getMimeDecoder().decode(globalObjId);
        int start = 40 + 12;
        if (id.length > start && new String(id, 40, 8, StandardCharsets.US_ASCII).equals("vCal-Uid")) {
            int end = start;
            while (end < id.length && id[end] != 0) {
                end++;
            }
            return new String(id, start, end - start, StandardCharsets.UTF_8);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : id) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * The MergedFreeBusy of the owner from start to end: a digit per 30 minutes, the busiest
     * BusyStatus of the calendar items in it (0 free, 1 tentative, 2 busy, 3 out of office).
     */
    static String mergedFreeBusy(Mailbox mailbox, Date start, Date end) {
        int slots = (int) ((end.getTime() - start.getTime() + 30 * 60000L - 1) / (30 * 60000L));
        char[] merged = new char[Math.max(0, slots)];
        Arrays.fill(merged, '0');
        synchronized (mailbox) {
            for (Mailbox.Folder folder : mailbox.folders.values()) {
                if (!"Calendar".equals(folder.itemClass())) {
                    continue;
                }
                for (Mailbox.Item item : folder.items) {
                    Date from = DirectoryCommands.date(item.properties.get("Calendar:StartTime"));
                    Date to = DirectoryCommands.date(item.properties.get("Calendar:EndTime"));
                    String busy = item.properties.getOrDefault("Calendar:BusyStatus", "2");
                    if (from == null || to == null || !busy.matches("[0-3]")) {
                        continue;
                    }
                    for (int i = 0; i < merged.length; i++) {
                        long slotStart = start.getTime() + i * 30 * 60000L;
                        if (from.getTime() < slotStart + 30 * 60000L && to.getTime() > slotStart
                                && busy.charAt(0) > merged[i]) {
                            merged[i] = busy.charAt(0);
                        }
                    }
                }
            }
        }
        return new String(merged);
    }
}
