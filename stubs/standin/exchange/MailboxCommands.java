// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import static standin.exchange.Wbxml.child;
import static standin.exchange.Wbxml.children;
import static standin.exchange.Wbxml.el;
import static standin.exchange.Wbxml.text;

import org.kxml2.kdom.Element;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The commands of the stand-in server on the mailbox's folders and items (MS-ASCMD): FolderSync,
 * FolderCreate, FolderUpdate, FolderDelete, Sync, GetItemEstimate, Ping, ItemOperations,
 * MoveItems, GetAttachment, SendMail, SmartReply and SmartForward, each done on the mailbox.
 * Also fills the mailbox from the settings' seed entries ("seed.folders", "seed.FOLDER.N", and
 * "rm.protect.FOLDER.N=TEMPLATE" for a protected one).
 */
final class MailboxCommands {

    private static final String AS = "AirSync:";
    private static final String ASB = "AirSyncBase:";
    private static final String FH = "FolderHierarchy:";
    private static final String IO = "ItemOperations:";
    private static final String CM = "ComposeMail:";
    private static final String MOVE = "Move:";
    private static final String GIE = "GetItemEstimate:";
    private static final String PING = "Ping:";
    private static final int TYPE_INBOX = 2;
    private static final int TYPE_DELETED = 4;
    private static final int TYPE_SENT = 5;

    private MailboxCommands() {
    }

    static void register(StandInServer server, Mailbox mailbox) {
        seed(mailbox);
        server.addCommand("FolderSync", MailboxCommands::folderSync);
        server.addCommand("FolderCreate", MailboxCommands::folderCreate);
        server.addCommand("FolderUpdate", MailboxCommands::folderUpdate);
        server.addCommand("FolderDelete", MailboxCommands::folderDelete);
        server.addCommand("Sync", MailboxCommands::sync);
        server.addCommand("GetItemEstimate", MailboxCommands::getItemEstimate);
        server.addCommand("Ping", MailboxCommands::ping);
        server.addCommand("ItemOperations", MailboxCommands::itemOperations);
        server.addCommand("MoveItems", MailboxCommands::moveItems);
        server.addCommand("GetAttachment", MailboxCommands::getAttachment);
        server.addCommand("SendMail", (call, mb) -> compose(call, mb, "SendMail"));
        server.addCommand("SmartReply", (call, mb) -> compose(call, mb, "SmartReply"));
        server.addCommand("SmartForward", (call, mb) -> compose(call, mb, "SmartForward"));
    }

    // ---- seed data

    /**
     * "seed.folders" lists the folders as type:name (at the top of the hierarchy);
     * "seed.NAME.N" is an item of folder NAME: for a mail folder an RFC 822 message, else
     * "Property=value;..." in the namespace of the folder's class ("Body" is the text body).
     */
    private static void seed(Mailbox mb) {
        synchronized (mb) {
            for (String folder : mb.settings.getProperty("seed.folders", "").split(",")) {
                int colon = folder.indexOf(':');
                if (colon > 0) {
                    mb.addFolder("0", folder.substring(colon + 1).trim(), Integer.parseInt(folder.substring(0, colon).trim()));
                }
            }
            for (String key : new TreeSet<>(mb.settings.stringPropertyNames())) {
                int dot = key.lastIndexOf('.');
                Mailbox.Folder folder = key.startsWith("seed.") && dot > 5 ? folderNamed(mb, key.substring(5, dot)) : null;
                if (folder == null) {
                    continue;
                }
                String value = mb.settings.getProperty(key);
                Mailbox.Item item;
                if (folder.itemClass().equals("Email")) {
                    item = mailItem(mb, value, true);
                } else {
                    item = new Mailbox.Item(mb.newId());
                    for (String pair : value.split(";")) {
                        int eq = pair.indexOf('=');
                        if (pair.startsWith("Body=")) {
                            item.body = pair.substring(5);
                        } else if (eq > 0) {
                            item.properties.put(folder.itemClass() + ":" + pair.substring(0, eq).trim(), pair.substring(eq + 1));
                        }
                    }
                }
                String template = mb.settings.getProperty("rm.protect." + key.substring(5));
                if (template != null) {
                    protect(mb, item, template.trim());
                }
                mb.addItem(folder, item);
            }
        }
    }

    /**
     * Protects the item with the rights-management template of the setting "rm.template.N": its
     * license, which Sync, Fetch and Search carry, lets the owner read and reply, nothing else.
     */
    private static void protect(Mailbox mb, Mailbox.Item item, String template) {
        // The template's own rights are not consulted: every protected item gets the same fixed
        // rights and expiry date, whereas with real rights management the template decides them.
        String[] t = mb.settings.getProperty("rm.template." + template).split("\\|", -1);
        String license = "RightsManagement:RightsManagementLicense/RightsManagement:";
        String[][] rights = {{"Owner", "0"}, {"ContentOwner", item.properties.get("Email:From")},
                {"ReplyAllowed", "1"}, {"ReplyAllAllowed", "1"}, {"EditAllowed", "0"}, {"ForwardAllowed", "0"},
                {"ModifyRecipientsAllowed", "0"}, {"ExtractAllowed", "0"}, {"PrintAllowed", "0"},
                {"ExportAllowed", "0"}, {"ProgrammaticAccessAllowed", "0"},
                {"ContentExpiryDate", "9999-12-30T23:59:59.999Z"}, {"TemplateID", t[0].trim()},
                {"TemplateName", t.length > 1 ? t[1].trim() : ""}, {"TemplateDescription", t.length > 2 ? t[2].trim() : ""}};
        for (String[] right : rights) {
            item.properties.put(license + right[0], right[1]);
        }
    }

    private static Mailbox.Folder folderNamed(Mailbox mb, String name) {
        for (Mailbox.Folder folder : mb.folders.values()) {
            if (folder.name.equals(name)) {
                return folder;
            }
        }
        return null;
    }

    /** An Email item of the RFC 822 message, with the properties Sync gives. */
    private static Mailbox.Item mailItem(Mailbox mb, String raw, boolean read) {
        MailboxMime mime = MailboxMime.parse(raw);
        Mailbox.Item item = new Mailbox.Item(mb.newId());
        String subject = mime.header("Subject") == null ? "" : mime.header("Subject");
        String topic = subject.replaceFirst("^(?i)((re|fw|fwd):\\s*)+", "");
        Instant date;
        try {
            date = ZonedDateTime.parse(mime.header("Date"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        } catch (RuntimeException e) {
            date = Instant.now();
        }
        String[][] properties = {
                {"Email:To", mime.header("To")}, {"Email:Cc", mime.header("Cc")},
                {"Email:From", mime.header("From")}, {"Email:Subject", subject},
                {"Email:ReplyTo", mime.header("Reply-To")},
                {"Email:DateReceived", date.truncatedTo(ChronoUnit.MILLIS).toString().replaceFirst("(:\\d\\d)Z$", "$1.000Z")},
                {"Email:ThreadTopic", topic}, {"Email:Importance", "1"}, {"Email:Read", read ? "1" : "0"},
                {"Email:MessageClass", "IPM.Note"}, {"Email:InternetCPID", "65001"},
                {"Email2:ConversationId", conversationId(topic)},
                {"AirSyncBase:NativeBodyType", mime.text == null && mime.html != null ? "2" : "1"},
        };
        for (String[] p : properties) {
            if (p[1] != null) {
                item.properties.put(p[0], p[1]);
            }
        }
        item.body = mime.plainText();
        item.mime = raw;
        for (MailboxMime.Part part : mime.parts) {
            item.attachments.add(new Mailbox.Attachment(item.serverId + ":" + (item.attachments.size() + 1),
                    part.name, part.contentType, part.content));
        }
        return item;
    }

    /** The ConversationId (opaque, as base64) of the conversation of that topic. */
    private static String conversationId(String topic) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(topic.toLowerCase().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- folder hierarchy

    private static Reply folderSync(EasCall call, Mailbox mb) throws IOException {
        Element request = call.wbxml();
        synchronized (mb) {
            Integer point = mb.syncKeyPoint(text(request, "SyncKey"));
            if (point == null) {
                return Reply.wbxml(el(FH, "FolderSync", el(FH, "Status", "9")));
            }
            List<Element> updates = new ArrayList<>();
            List<Element> deletes = new ArrayList<>();
            List<Element> adds = new ArrayList<>();
            for (Mailbox.Folder f : mb.folders.values()) {
                if (f.created > point || f.modified > point) {
                    (f.created > point ? adds : updates).add(el(FH, f.created > point ? "Add" : "Update",
                            el(FH, "ServerId", f.serverId), el(FH, "ParentId", f.parentId),
                            el(FH, "DisplayName", f.name), el(FH, "Type", f.type)));
                }
            }
            for (Map.Entry<String, Integer> deleted : mb.deletedFolders.entrySet()) {
                // a client that starts from "0" never had the folders deleted since
                if (point > 0 && deleted.getValue() > point) {
                    deletes.add(el(FH, "Delete", el(FH, "ServerId", deleted.getKey())));
                }
            }
            return Reply.wbxml(el(FH, "FolderSync", el(FH, "Status", "1"), el(FH, "SyncKey", mb.newSyncKey()),
                    el(FH, "Changes", el(FH, "Count", updates.size() + deletes.size() + adds.size()),
                            updates, deletes, adds)));
        }
    }

    private static Reply folderCreate(EasCall call, Mailbox mb) throws IOException {
        Element request = call.wbxml();
        synchronized (mb) {
            String parent = text(request, "ParentId");
            String name = text(request, "DisplayName");
            int status = mb.syncKeyPoint(text(request, "SyncKey")) == null ? 9
                    : !"0".equals(parent) && mb.folder(parent) == null ? 5
                    : sibling(mb, parent, name, null) != null ? 2 : 1;
            if (status != 1) {
                return Reply.wbxml(el(FH, "FolderCreate", el(FH, "Status", status)));
            }
            Mailbox.Folder folder = mb.addFolder(parent, name, Integer.parseInt(text(request, "Type")));
            return Reply.wbxml(el(FH, "FolderCreate", el(FH, "Status", "1"), el(FH, "SyncKey", mb.newSyncKey()),
                    el(FH, "ServerId", folder.serverId)));
        }
    }

    /** Renames and/or moves a folder (FolderUpdate). */
    private static Reply folderUpdate(EasCall call, Mailbox mb) throws IOException {
        Element request = call.wbxml();
        synchronized (mb) {
            Mailbox.Folder folder = mb.folder(text(request, "ServerId"));
            String parent = text(request, "ParentId");
            String name = text(request, "DisplayName");
            int status = mb.syncKeyPoint(text(request, "SyncKey")) == null ? 9
                    : folder == null ? 4
                    : isSystem(folder) ? 3
                    : !"0".equals(parent) && (mb.folder(parent) == null || within(mb, parent, folder.serverId)) ? 5
                    : sibling(mb, parent, name, folder) != null ? 2 : 1;
            if (status != 1) {
                return Reply.wbxml(el(FH, "FolderUpdate", el(FH, "Status", status)));
            }
            folder.parentId = parent;
            folder.name = name;
            folder.modified = mb.tick();
            return Reply.wbxml(el(FH, "FolderUpdate", el(FH, "Status", "1"), el(FH, "SyncKey", mb.newSyncKey())));
        }
    }

    private static Reply folderDelete(EasCall call, Mailbox mb) throws IOException {
        Element request = call.wbxml();
        synchronized (mb) {
            Mailbox.Folder folder = mb.folder(text(request, "ServerId"));
            int status = mb.syncKeyPoint(text(request, "SyncKey")) == null ? 9
                    : folder == null ? 4 : isSystem(folder) ? 3 : 1;
            if (status != 1) {
                return Reply.wbxml(el(FH, "FolderDelete", el(FH, "Status", status)));
            }
            deleteFolder(mb, folder);
            return Reply.wbxml(el(FH, "FolderDelete", el(FH, "Status", "1"), el(FH, "SyncKey", mb.newSyncKey())));
        }
    }

    /** The folders the server makes itself (Inbox ... Outbox, RI cache): types 2 to 11, 18 and 19. */
    private static boolean isSystem(Mailbox.Folder folder) {
        return folder.type >= 2 && folder.type <= 11 || folder.type >= 18;
    }

    private static Mailbox.Folder sibling(Mailbox mb, String parent, String name, Mailbox.Folder except) {
        for (Mailbox.Folder f : mb.folders.values()) {
            if (f != except && f.parentId.equals(parent) && f.name.equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    /** Whether folder id is ancestor or is that folder itself. */
    private static boolean within(Mailbox mb, String id, String ancestor) {
        for (Mailbox.Folder f = mb.folder(id); f != null; f = mb.folder(f.parentId)) {
            if (f.serverId.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    private static void deleteFolder(Mailbox mb, Mailbox.Folder folder) {
        for (Mailbox.Folder f : new ArrayList<>(mb.folders.values())) {
            if (f.parentId.equals(folder.serverId)) {
                deleteFolder(mb, f);
            }
        }
        mb.folders.remove(folder.serverId);
        mb.deletedFolders.put(folder.serverId, mb.tick());
        mb.notifyAll();
    }

    // ---- Sync, GetItemEstimate, Ping

    /** One server change of a collection: the counter value it was made at, and the command. */
    private static final class Change {
        final int at;
        final String command;
        final String serverId;
        final Mailbox.Item item;

        Change(int at, String command, String serverId, Mailbox.Item item) {
            this.at = at;
            this.command = command;
            this.serverId = serverId;
            this.item = item;
        }
    }

    /** The folder's changes after the counter value point, oldest first. */
    private static List<Change> changes(Mailbox.Folder folder, int point) {
        List<Change> changes = new ArrayList<>();
        for (Mailbox.Item item : folder.items) {
            if (item.modified > point) {
                changes.add(new Change(item.modified, item.created > point ? "Add" : "Change", item.serverId, item));
            }
        }
        for (Map.Entry<String, Integer> deleted : folder.deleted.entrySet()) {
            if (point > 0 && deleted.getValue() > point) {
                changes.add(new Change(deleted.getValue(), "Delete", deleted.getKey(), null));
            }
        }
        changes.sort((a, b) -> Integer.compare(a.at, b.at));
        return changes;
    }

    private static Reply sync(EasCall call, Mailbox mb) throws IOException {
        Element request = call.wbxml();
        if (request == null) {
            // the empty Sync that repeats the last one is not kept: "send the full request" (13)
            return Reply.wbxml(el(AS, "Sync", el(AS, "Status", "13")));
        }
        String window = text(request, "WindowSize");
        List<Element> collections = new ArrayList<>();
        synchronized (mb) {
            for (Element collection : children(child(request, "Collections"), "Collection")) {
                collections.add(syncCollection(mb, collection, window == null ? 100 : Integer.parseInt(window)));
            }
        }
        return Reply.wbxml(el(AS, "Sync", el(AS, "Collections", collections)));
    }

    private static Element syncCollection(Mailbox mb, Element collection, int defaultWindow) {
        String id = text(collection, "CollectionId");
        String key = text(collection, "SyncKey");
        Mailbox.Folder folder = mb.folder(id);
        Integer point = mb.syncKeyPoint(key);
        if (folder == null || point == null) {
            return el(AS, "Collection", el(AS, "SyncKey", folder == null ? key : "0"), el(AS, "CollectionId", id),
                    el(AS, "Status", folder == null ? "8" : "3"));
        }
        if ("0".equals(key)) {
            // a new sync relationship: a key that stands for the start, no items yet
            return el(AS, "Collection", el(AS, "SyncKey", mb.newSyncKey(0)), el(AS, "CollectionId", id),
                    el(AS, "Status", "1"));
        }
        // Only the body preferences of these Options are used; FilterType, Conflict and
        // MIMESupport have no effect here, unlike a real ActiveSync server, which limits the items
        // it sends by FilterType.
        Element options = options(collection, folder);
        List<Element> commands = new ArrayList<>();
        boolean more = false;
        int upTo = -1;
        if (!"0".equals(text(collection, "GetChanges"))) {
            String size = text(collection, "WindowSize");
            int window = size == null ? defaultWindow : Integer.parseInt(size);
            List<Change> changes = changes(folder, point);
            more = changes.size() > window;
            for (Change change : changes.subList(0, Math.min(window, changes.size()))) {
                commands.add(el(AS, change.command, el(AS, "ServerId", change.serverId),
                        change.item == null ? null : el(AS, "ApplicationData", content(change.item, folder, options))));
                upTo = change.at;
            }
        }

        List<Element> responses = new ArrayList<>();
        boolean deletesAsMoves = !"0".equals(text(collection, "DeletesAsMoves"));
        for (Element command : children(child(collection, "Commands"), null)) {
            String serverId = text(command, "ServerId");
            Mailbox.Item item = serverId == null ? null : folder.item(serverId);
            Element data = child(command, "ApplicationData");
            switch (command.getName()) {
                case "Add":
                    item = new Mailbox.Item(mb.newId());
                    store(item, data);
                    mb.addItem(folder, item);
                    responses.add(el(AS, "Add", el(AS, "ClientId", text(command, "ClientId")),
                            el(AS, "ServerId", item.serverId), el(AS, "Status", "1")));
                    break;
                case "Change":
                    if (item == null) {
                        responses.add(el(AS, "Change", el(AS, "ServerId", serverId), el(AS, "Status", "8")));
                    } else {
                        store(item, data);
                        mb.changeItem(item);
                    }
                    break;
                case "Delete":
                    Mailbox.Folder trash = mb.folderOfType(TYPE_DELETED);
                    if (item == null) {
                        responses.add(el(AS, "Delete", el(AS, "ServerId", serverId), el(AS, "Status", "8")));
                    } else if (deletesAsMoves && trash != null && trash != folder) {
                        move(mb, folder, item, trash);
                    } else {
                        mb.deleteItem(folder, item);
                    }
                    break;
                case "Fetch":
                    responses.add(el(AS, "Fetch", el(AS, "ServerId", serverId), el(AS, "Status", item == null ? "8" : "1"),
                            item == null ? null : el(AS, "ApplicationData", content(item, folder, options))));
                    break;
                default:
                    break;
            }
        }
        // with more to come the key stands for the last change sent (the client's own changes of
        // this request then come back with the rest); else for now, after the client's changes
        String newKey = more ? mb.newSyncKey(upTo) : mb.newSyncKey();
        return el(AS, "Collection", el(AS, "SyncKey", newKey), el(AS, "CollectionId", id), el(AS, "Status", "1"),
                more ? el(AS, "MoreAvailable") : null,
                commands.isEmpty() ? null : el(AS, "Commands", commands),
                responses.isEmpty() ? null : el(AS, "Responses", responses));
    }

    /** The Options of the collection that apply to the folder's class (not those of SMS, say). */
    private static Element options(Element collection, Mailbox.Folder folder) {
        for (Element options : children(collection, "Options")) {
            String cls = text(options, "Class");
            if (cls == null || cls.equals(folder.itemClass())) {
                return options;
            }
        }
        return null;
    }

    /** Takes the client's ApplicationData: the simple properties and the body. */
    private static void store(Mailbox.Item item, Element data) {
        // Only top-level leaf properties and the body's Data are kept; nested properties such as a
        // calendar Recurrence are dropped, where a real server stores them.
        for (Element property : children(data, null)) {
            if (property.getName().equals("Body")) {
                item.body = text(property, "Data");
            } else if (children(property, null).isEmpty()) {
                item.properties.put(property.getNamespace() + property.getName(), text(data, property.getName()));
            }
        }
    }

    /** The item's properties, attachments and body as the options ask for it. */
    private static List<Element> content(Mailbox.Item item, Mailbox.Folder folder, Element options) {
        List<Element> content = DirectoryCommands.nested(item);
        if (!item.attachments.isEmpty()) {
            List<Element> attachments = new ArrayList<>();
            for (Mailbox.Attachment a : item.attachments) {
                attachments.add(el(ASB, "Attachment", el(ASB, "DisplayName", a.name),
                        el(ASB, "FileReference", a.fileReference), el(ASB, "Method", "1"),
                        el(ASB, "EstimatedDataSize", a.content.length)));
            }
            content.add(el(ASB, "Attachments", attachments));
        }
        if (item.body != null || item.mime != null) {
            content.add(body(item, options));
        }
        return content;
    }

    /**
     * The body in the first type of the BodyPreferences that the item has (1 text, 2 HTML, 4
     * MIME; text when none is asked), cut to its TruncationSize (with AllOrNone, no data then).
     */
    private static Element body(Mailbox.Item item, Element options) {
        int type = 1;
        String size = null;
        boolean allOrNone = false;
        for (Element preference : children(options, "BodyPreference")) {
            int t = Integer.parseInt(text(preference, "Type"));
            // Type 3 (RTF) is never chosen here, so such a preference falls through to the next
            // one; a real server can also serve RTF bodies.
            if (t == 1 || t == 2 || t == 4 && item.mime != null) {
                type = t;
                size = text(preference, "TruncationSize");
                allOrNone = "1".equals(text(preference, "AllOrNone"));
                break;
            }
        }
        String data = type == 4 ? item.mime
                : type == 2 ? MailboxMime.html(item.mime == null ? null : MailboxMime.parse(item.mime), item.body)
                : item.body == null ? "" : item.body;
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        boolean truncated = size != null && bytes.length > Integer.parseInt(size);
        if (truncated) {
            data = new String(Arrays.copyOf(bytes, Integer.parseInt(size)), StandardCharsets.UTF_8).replaceFirst("\uFFFD$", "");
        }
        return el(ASB, "Body", el(ASB, "Type", type), el(ASB, "EstimatedDataSize", bytes.length),
                truncated ? el(ASB, "Truncated", "1") : null, truncated && allOrNone ? null : el(ASB, "Data", data));
    }

    private static Reply getItemEstimate(EasCall call, Mailbox mb) throws IOException {
        List<Element> responses = new ArrayList<>();
        synchronized (mb) {
            for (Element collection : children(child(call.wbxml(), "Collections"), "Collection")) {
                String id = text(collection, "CollectionId");
                String key = text(collection, "SyncKey");
                Mailbox.Folder folder = mb.folder(id);
                Integer point = mb.syncKeyPoint(key);
                // 2 unknown collection, 3 no Sync yet (key "0"), 4 unknown key
                int status = folder == null ? 2 : point == null ? 4 : "0".equals(key) ? 3 : 1;
                responses.add(el(GIE, "Response", el(GIE, "Status", status), el(GIE, "Collection",
                        el(GIE, "CollectionId", id), status == 1 ? el(GIE, "Estimate", changes(folder, point).size()) : null)));
            }
        }
        return Reply.wbxml(el(GIE, "GetItemEstimate", responses));
    }

    /**
     * Waits until one of the folders changes (status 2 with the changed ones) or the heartbeat
     * ends (1); 7 when a folder is not there.
     */
    private static Reply ping(EasCall call, Mailbox mb) throws IOException, InterruptedException {
        Element request = call.wbxml();
        String heartbeat = text(request, "HeartbeatInterval");
        List<Element> folders = children(child(request, "Folders"), "Folder");
        // Both the heartbeat and the folder list must come with every Ping here. A real ActiveSync
        // server keeps them from the previous Ping, accepts a request that leaves them out, and
        // answers status 5 to a heartbeat outside its limits; no bounds are checked here.
        if (heartbeat == null || folders.isEmpty()) {
            return Reply.wbxml(el(PING, "Ping", el(PING, "Status", "3")));
        }
        long end = System.currentTimeMillis() + Long.parseLong(heartbeat) * 1000L;
        synchronized (mb) {
            int point = mb.counter();
            while (true) {
                List<Element> changed = new ArrayList<>();
                for (Element f : folders) {
                    Mailbox.Folder folder = mb.folder(text(f, "Id"));
                    if (folder == null) {
                        return Reply.wbxml(el(PING, "Ping", el(PING, "Status", "7")));
                    }
                    if (mb.changedSince(folder, point)) {
                        changed.add(el(PING, "Folder", folder.serverId));
                    }
                }
                long left = end - System.currentTimeMillis();
                if (!changed.isEmpty() || left <= 0) {
                    return Reply.wbxml(el(PING, "Ping", el(PING, "Status", changed.isEmpty() ? "1" : "2"),
                            changed.isEmpty() ? null : el(PING, "Folders", changed)));
                }
                mb.wait(left);
            }
        }
    }

    // ---- ItemOperations, MoveItems, GetAttachment

    private static Reply itemOperations(EasCall call, Mailbox mb) throws IOException {
        List<Element> responses = new ArrayList<>();
        synchronized (mb) {
            for (Element operation : children(call.wbxml(), null)) {
                switch (operation.getName()) {
                    case "Fetch":
                        responses.add(fetch(mb, operation));
                        break;
                    case "EmptyFolderContents":
                        responses.add(emptyFolder(mb, operation));
                        break;
                    case "Move":
                        responses.add(moveConversation(mb, operation));
                        break;
                    default:
                        break;
                }
            }
        }
        return Reply.wbxml(el(IO, "ItemOperations", el(IO, "Status", "1"), el(IO, "Response", responses)));
    }

    /**
     * An item (CollectionId and ServerId, or LongId; with RemoveRightsManagementProtection
     * without its license), an attachment (FileReference) or a document of the library (LinkId,
     * the bytes of its text as Data, those of the Range only when one is given).
     */
    private static Element fetch(Mailbox mb, Element fetch) {
        String link = nonEmpty(text(fetch, "LinkId"));
        if (link != null) {
            String[] doc = DirectoryCommands.document(mb, link);
            int[] range = DirectoryCommands.range(text(child(fetch, "Options"), "Range"), 0, Integer.MAX_VALUE - 1);
            // 6 no such document, 8 a malformed range
            String status = doc == null ? "6" : range == null ? "8" : "1";
            byte[] data = "1".equals(status) ? doc[2].getBytes(StandardCharsets.UTF_8) : null;
            return el(IO, "Fetch", el(IO, "Status", status), el("DocumentLibrary:", "LinkId", link),
                    data == null ? null : el(IO, "Properties", el(ASB, "ContentType", doc[1].trim()), el(IO, "Data",
                            Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, Math.min(range[0], data.length),
                                    Math.min(range[1] + 1, data.length))))));
        }
        String reference = nonEmpty(text(fetch, "FileReference"));
        if (reference != null) {
            Mailbox.Attachment a = attachment(mb, reference);
            if (a == null) {
                return el(IO, "Fetch", el(IO, "Status", "15"), el(ASB, "FileReference", reference));
            }
            return el(IO, "Fetch", el(IO, "Status", "1"), el(ASB, "FileReference", reference),
                    el(IO, "Properties", el(ASB, "ContentType", a.contentType),
                            el(IO, "Data", Base64.getEncoder().encodeToString(a.content))));
        }
        String collectionId = text(fetch, "CollectionId");
        String serverId = text(fetch, "ServerId");
        String longId = nonEmpty(text(fetch, "LongId"));
        Mailbox.Folder folder = longId != null ? folderHolding(mb, longId) : mb.folder(collectionId);
        Mailbox.Item item = folder == null ? null : folder.item(longId != null ? longId : serverId);
        if (item == null) {
            return el(IO, "Fetch", el(IO, "Status", "6"), el(AS, "CollectionId", collectionId),
                    el(AS, "ServerId", serverId), longId == null ? null : el("Search:", "LongId", longId));
        }
        List<Element> content = content(item, folder, child(fetch, "Options"));
        if (child(fetch, "RemoveRightsManagementProtection") != null) {
            content.removeIf(e -> e.getName().equals("RightsManagementLicense"));
        }
        return el(IO, "Fetch", el(IO, "Status", "1"), el(AS, "CollectionId", folder.serverId),
                el(AS, "ServerId", item.serverId), el(AS, "Class", folder.itemClass()),
                el(IO, "Properties", content));
    }

    private static Element emptyFolder(Mailbox mb, Element empty) {
        String id = text(empty, "CollectionId");
        Mailbox.Folder folder = mb.folder(id);
        if (folder != null) {
            for (Mailbox.Item item : new ArrayList<>(folder.items)) {
                mb.deleteItem(folder, item);
            }
            if (child(child(empty, "Options"), "DeleteSubFolders") != null) {
                for (Mailbox.Folder sub : new ArrayList<>(mb.folders.values())) {
                    if (sub.parentId.equals(id)) {
                        deleteFolder(mb, sub);
                    }
                }
            }
        }
        return el(IO, "EmptyFolderContents", el(IO, "Status", folder == null ? "6" : "1"), el(AS, "CollectionId", id));
    }

    /**
     * Moves the items of a conversation (Email2:ConversationId) to the destination folder; with
     * MoveAlways its later messages are delivered there too.
     */
    private static Element moveConversation(Mailbox mb, Element move) {
        String conversation = text(move, "ConversationId");
        Mailbox.Folder to = mb.folder(text(move, "DstFldId"));
        if (to != null) {
            if (child(child(move, "Options"), "MoveAlways") != null) {
                mb.alwaysMoved.put(conversation, to.serverId);
            }
            for (Mailbox.Folder from : new ArrayList<>(mb.folders.values())) {
                for (Mailbox.Item item : new ArrayList<>(from.items)) {
                    if (from != to && conversation != null && conversation.equals(item.properties.get("Email2:ConversationId"))) {
                        move(mb, from, item, to);
                    }
                }
            }
        }
        return el(IO, "Move", el(IO, "Status", to == null ? "6" : "1"), el(IO, "ConversationId", conversation));
    }

    private static Reply moveItems(EasCall call, Mailbox mb) throws IOException {
        List<Element> responses = new ArrayList<>();
        synchronized (mb) {
            for (Element move : children(call.wbxml(), "Move")) {
                String serverId = text(move, "SrcMsgId");
                Mailbox.Folder from = mb.folder(text(move, "SrcFldId"));
                Mailbox.Folder to = mb.folder(text(move, "DstFldId"));
                Mailbox.Item item = from == null ? null : from.item(serverId);
                // 1 unknown source, 2 unknown destination, 4 same folder, 3 moved
                int status = item == null ? 1 : to == null ? 2 : from == to ? 4 : 3;
                Mailbox.Item moved = status == 3 ? move(mb, from, item, to) : null;
                responses.add(el(MOVE, "Response", el(MOVE, "SrcMsgId", serverId), el(MOVE, "Status", status),
                        moved == null ? null : el(MOVE, "DstMsgId", moved.serverId)));
            }
        }
        return Reply.wbxml(el(MOVE, "MoveItems", responses));
    }

    /** The attachment as its bytes, named by the AttachmentName parameter (its file reference). */
    private static Reply getAttachment(EasCall call, Mailbox mb) {
        Mailbox.Attachment a;
        synchronized (mb) {
            a = attachment(mb, call.parameters.get("AttachmentName"));
        }
        if (a == null) {
            return Reply.status(500);
        }
        Reply reply = Reply.status(200);
        reply.headers.put("Content-Type", a.contentType);
        reply.body = a.content;
        return reply;
    }

    /** Moves the item: a copy with a new server id in the destination, the original deleted. */
    private static Mailbox.Item move(Mailbox mb, Mailbox.Folder from, Mailbox.Item item, Mailbox.Folder to) {
        Mailbox.Item copy = new Mailbox.Item(mb.newId());
        copy.properties.putAll(item.properties);
        copy.body = item.body;
        copy.mime = item.mime;
        for (Mailbox.Attachment a : item.attachments) {
            copy.attachments.add(new Mailbox.Attachment(copy.serverId + ":" + (copy.attachments.size() + 1),
                    a.name, a.contentType, a.content));
        }
        mb.deleteItem(from, item);
        return mb.addItem(to, copy);
    }

    private static Mailbox.Attachment attachment(Mailbox mb, String reference) {
        for (Mailbox.Folder folder : mb.folders.values()) {
            for (Mailbox.Item item : folder.items) {
                for (Mailbox.Attachment a : item.attachments) {
                    if (a.fileReference.equals(reference)) {
                        return a;
                    }
                }
            }
        }
        return null;
    }

    private static String nonEmpty(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /** The folder that holds the item of that server id (server ids are unique in the mailbox). */
    private static Mailbox.Folder folderHolding(Mailbox mb, String serverId) {
        for (Mailbox.Folder folder : mb.folders.values()) {
            if (folder.item(serverId) != null) {
                return folder;
            }
        }
        return null;
    }

    // ---- SendMail, SmartReply, SmartForward

    /**
     * Sends the MIME message: below protocol 14 the body is the message (message/rfc822) and the
     * query says SaveInSent, CollectionId, ItemId, LongId; from 14 on a ComposeMail request
     * carries them. A reply or forward gets the original (Source) appended unless ReplaceMime,
     * a forward also its attachments. The message is filed into Sent Items when asked, and into
     * the Inbox when the owner is a recipient (or the folder its conversation always moves to).
     */
    private static Reply compose(EasCall call, Mailbox mb, String command) throws IOException {
        boolean wbxml = call.contentType != null && call.contentType.contains("wbxml");
        String raw;
        boolean save;
        boolean replaceMime = false;
        String folderId;
        String itemId;
        String longId;
        if (wbxml) {
            Element request = call.wbxml();
            String mime = text(request, "Mime");
            try {
                raw = new String(Base64.getDecoder().decode(mime), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                raw = mime;
            }
            save = child(request, "SaveInSentItems") != null;
            replaceMime = child(request, "ReplaceMime") != null;
            Element source = child(request, "Source");
            folderId = text(source, "FolderId");
            itemId = text(source, "ItemId");
            longId = text(source, "LongId");
        } else {
            raw = new String(call.body, StandardCharsets.UTF_8);
            String options = call.parameters.get("Options");
            save = "T".equals(call.parameters.get("SaveInSent"))
                    || options != null && !options.isEmpty() && (options.charAt(0) & 1) != 0;
            folderId = call.parameters.get("CollectionId");
            itemId = call.parameters.get("ItemId");
            longId = call.parameters.get("LongId");
        }
        // the library writes every Source field, empty when it has no value
        longId = nonEmpty(longId);
        synchronized (mb) {
            if (!command.equals("SendMail")) {
                Mailbox.Folder folder = longId != null ? folderHolding(mb, longId) : mb.folder(folderId);
                Mailbox.Item original = folder == null ? null : folder.item(longId != null ? longId : itemId);
                if (original == null) {
                    // 150: the original is not there
                    return wbxml ? Reply.wbxml(el(CM, command, el(CM, "Status", "150"))) : Reply.status(500);
                }
                if (!replaceMime) {
                    raw = withOriginal(raw, original, command.equals("SmartForward"));
                }
                original.properties.put("Email2:LastVerbExecuted", command.equals("SmartForward") ? "3" : "1");
                mb.changeItem(original);
            }
            // The message is only filed into this mailbox's folders and nothing goes to recipients
            // other than the owner, whereas a real server sends it on to every recipient.
            Mailbox.Folder sent = mb.folderOfType(TYPE_SENT);
            if (save && sent != null) {
                mb.addItem(sent, mailItem(mb, raw, true));
            }
            Mailbox.Folder inbox = mb.folderOfType(TYPE_INBOX);
            if (inbox != null && MailboxMime.parse(raw).addresses("To", "Cc", "Bcc").contains(mb.owner.toLowerCase())) {
                Mailbox.Item delivered = mailItem(mb, raw, false);
                Mailbox.Folder always = mb.folder(mb.alwaysMoved.get(delivered.properties.get("Email2:ConversationId")));
                mb.addItem(always != null ? always : inbox, delivered);
            }
        }
        return Reply.status(200);
    }

    /** The message with the original's text quoted under its own, and for a forward its attachments. */
    private static String withOriginal(String raw, Mailbox.Item original, boolean forward) {
        MailboxMime message = MailboxMime.parse(raw);
        MailboxMime source = MailboxMime.parse(original.mime);
        StringBuilder text = new StringBuilder(message.plainText()).append("\r\n\r\n-----Original Message-----\r\n");
        for (String name : new String[] {"From", "Date", "To", "Cc", "Subject"}) {
            if (source.header(name) != null) {
                text.append(name).append(": ").append(source.header(name)).append("\r\n");
            }
        }
        text.append("\r\n").append(original.mime == null ? original.body : source.plainText());
        List<MailboxMime.Part> parts = new ArrayList<>(message.parts);
        if (forward) {
            for (Mailbox.Attachment a : original.attachments) {
                parts.add(new MailboxMime.Part(a.name, a.contentType, a.content));
            }
        }
        return MailboxMime.build(message.headers, text.toString(), parts);
    }
}
