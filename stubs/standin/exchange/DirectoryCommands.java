// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import org.kxml2.kdom.Element;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The commands of the stand-in server that look things up beside the folders' own sync: Search
 * (Mailbox, GAL, DocumentLibrary) and Find here; Settings, MeetingResponse, ResolveRecipients
 * (with free/busy), ValidateCert, Autodiscover and the EWS meeting forward in the classes they
 * register.
 *
 * <p>An item's nested elements are kept among its properties under a path:
 * "Email:MeetingRequest/Email:StartTime" is the StartTime inside its MeetingRequest. A search
 * result names an item by its LongId, the item's server id.
 */
final class DirectoryCommands {

    /**
     * Serves the ActiveSync Search and Find commands over the in-memory mailbox. Search picks its
     * answer by the Store name: GAL users from the settings, DocumentLibrary entries from the
     * settings, or a recursive match of the mailbox items against the query's condition. Find
     * instead reads a keyword query joined by AND. Both scan the folders while holding the mailbox
     * lock, newest item first, and return only the requested Range of the matches together with
     * their Total.
     */
    private static final String SEARCH = "Search:";
    private static final String FIND = "Find:";
    private static final String AIRSYNC = "AirSync:";
    private static final String BASE = "AirSyncBase:";

    private DirectoryCommands() {
    }

    static void register(StandInServer server, Mailbox mailbox) throws java.io.IOException {
        server.addCommand("Search", DirectoryCommands::search);
        server.addCommand("Find", DirectoryCommands::find);
        DirectorySettings.register(server, mailbox);
        DirectoryMeetings.register(server, mailbox);
        DirectoryRecipients.register(server, mailbox);
        AutodiscoverService.register(server, mailbox);
        EwsService.register(server, mailbox);
    }

    // ---------------------------------------------------------------- Search

    private static Reply search(EasCall call, Mailbox mailbox) throws Exception {
        Element store = Wbxml.child(call.wbxml(), "Store");
        String name = Wbxml.text(store, "Name");
        Element query = Wbxml.child(store, "Query");
        Element options = Wbxml.child(store, "Options");
        int[] range = range(Wbxml.text(options, "Range"), 0, 99);
        Element answer;
        if ("GAL".equals(name)) {
            String text = Wbxml.text(store, "Query");
            answer = text == null || text.trim().isEmpty() ? storeStatus("2")
                    : results(galResults(mailbox, text.trim()), range);
        } else if ("DocumentLibrary".equals(name)) {
            answer = documentLibrary(mailbox, query, range);
        } else if ("Mailbox".equals(name) && query != null && !Wbxml.children(query, null).isEmpty()) {
            answer = mailboxSearch(mailbox, Wbxml.children(query, null).get(0),
                    options != null && Wbxml.child(options, "DeepTraversal") != null, options, range);
        } else {
            answer = storeStatus("2");
        }
        return Reply.wbxml(Wbxml.el(SEARCH, "Search", Wbxml.el(SEARCH, "Status", "1"),
                Wbxml.el(SEARCH, "Response", answer)));
    }

    private static Element storeStatus(String status) {
        return Wbxml.el(SEARCH, "Store", Wbxml.el(SEARCH, "Status", status));
    }

    /** The Store of the results in the range (2 for a malformed range), with its Range and the Total. */
    private static Element results(List<Element> all, int[] range) {
        if (range == null) {
            return storeStatus("2");
        }
        List<Element> page = new ArrayList<>();
        for (int i = range[0]; i <= range[1] && i < all.size(); i++) {
            page.add(all.get(i));
        }
        return Wbxml.el(SEARCH, "Store", Wbxml.el(SEARCH, "Status", "1"),
                page.isEmpty() ? Wbxml.el(SEARCH, "Result") : page,
                page.isEmpty() ? null : Wbxml.el(SEARCH, "Range", range[0] + "-" + (range[0] + page.size() - 1)),
                Wbxml.el(SEARCH, "Total", all.size()));
    }

    private static Element mailboxSearch(Mailbox mailbox, Element condition, boolean deep, Element options,
                                         int[] range) {
        int truncation = truncation(options);
        List<Element> found = new ArrayList<>();
        synchronized (mailbox) {
            for (Mailbox.Folder folder : mailbox.folders.values()) {
                for (int i = folder.items.size() - 1; i >= 0; i--) {
                    Mailbox.Item item = folder.items.get(i);
                    Boolean match = matches(mailbox, folder, item, condition, deep);
                    if (match == null) {
                        return storeStatus("2");
                    }
                    if (match) {
                        found.add(Wbxml.el(SEARCH, "Result", Wbxml.el(AIRSYNC, "Class", folder.itemClass()),
                                Wbxml.el(SEARCH, "LongId", longId(folder, item)),
                                Wbxml.el(AIRSYNC, "CollectionId", folder.serverId),
                                Wbxml.el(SEARCH, "Properties", properties(item, truncation))));
                    }
                }
            }
        }
        return results(found, range);
    }

    /** Whether the item meets the condition (And, Class, CollectionId, FreeText, dates, ConversationId); null for one it can't read. */
    private static Boolean matches(Mailbox mailbox, Mailbox.Folder folder, Mailbox.Item item, Element condition,
                                   boolean deep) {
        switch (condition.getName()) {
            case "And": {
                List<String> classes = new ArrayList<>();
                List<String> collections = new ArrayList<>();
                for (Element part : Wbxml.children(condition, null)) {
                    if ("Class".equals(part.getName())) {
                        classes.add(textOf(part));
                    } else if ("CollectionId".equals(part.getName())) {
                        collections.add(textOf(part));
                    } else {
                        Boolean match = matches(mailbox, folder, item, part, deep);
                        if (match == null || !match) {
                            return match;
                        }
                    }
                }
                return (classes.isEmpty() || classes.contains(folder.itemClass()))
                        && (collections.isEmpty() || inCollections(mailbox, folder, collections, deep));
            }
            case "Class":
                return textOf(condition).equals(folder.itemClass());
            case "CollectionId":
                return inCollections(mailbox, folder, List.of(textOf(condition)), deep);
            case "FreeText":
                return containsAll(searchable(item), words(textOf(condition)));
            case "ConversationId":
                return textOf(condition).equals(item.properties.get("Email2:ConversationId"));
            case "GreaterThan":
            case "LessThan": {
                Date received = date(item.properties.get("Email:DateReceived"));
                Date value = date(Wbxml.text(condition, "Value"));
                if (value == null) {
                    return null;
                }
                return received != null && ("GreaterThan".equals(condition.getName())
                        ? received.after(value) : received.before(value));
            }
            default:
                return null;
        }
    }

    /** Whether the folder is one of the collections ("0": the whole mailbox), or below one with DeepTraversal. */
    private static boolean inCollections(Mailbox mailbox, Mailbox.Folder folder, List<String> collections,
                                         boolean deep) {
        for (Mailbox.Folder f = folder; f != null; f = deep ? mailbox.folder(f.parentId) : null) {
            if (collections.contains(f.serverId)) {
                return true;
            }
        }
        return collections.contains("0");
    }

    /** The item's subject, sender and body, lower case, as FreeText searches them. */
    private static String searchable(Mailbox.Item item) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"Email:Subject", "Calendar:Subject", "Email:From", "Email:DisplayTo",
                "Calendar:OrganizerName", "Calendar:OrganizerEmail", "Calendar:Location"}) {
            String value = item.properties.get(key);
            if (value != null) {
                text.append(value).append(' ');
            }
        }
        if (item.body != null) {
            text.append(item.body);
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static boolean containsAll(String text, List<String> words) {
        for (String word : words) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** The item's properties (nested by their paths) and its body, cut at the truncation size (-1: whole). */
    static List<Element> properties(Mailbox.Item item, int truncation) {
        List<Element> elements = nested(item);
        if (item.body != null) {
            boolean cut = truncation >= 0 && item.body.length() > truncation;
            // The body always goes out as Type 1, plain text, whatever Type the client's
            // BodyPreference asks for; a real ActiveSync server returns the requested body type
            // when it has one.
            elements.add(Wbxml.el(BASE, "Body", Wbxml.el(BASE, "Type", "1"),
                    Wbxml.el(BASE, "EstimatedDataSize", item.body.length()),
                    cut ? Wbxml.el(BASE, "Truncated", "1") : null,
                    Wbxml.el(BASE, "Data", cut ? item.body.substring(0, truncation) : item.body)));
        }
        return elements;
    }

    /** The item's properties as elements, nested by their paths. */
    static List<Element> nested(Mailbox.Item item) {
        List<Element> elements = new ArrayList<>();
        for (Map.Entry<String, String> property : item.properties.entrySet()) {
            List<Element> level = elements;
            Element parent = null;
            for (String step : property.getKey().split("/")) {
                Element e = null;
                for (Element sibling : level) {
                    if (qualified(sibling).equals(step)) {
                        e = sibling;
                    }
                }
                if (e == null) {
                    int colon = step.indexOf(':');
                    e = Wbxml.el(step.substring(0, colon + 1), step.substring(colon + 1));
                    if (parent == null) {
                        level.add(e);
                    } else {
                        parent.addChild(org.kxml2.kdom.Node.ELEMENT, e);
                    }
                }
                parent = e;
                level = Wbxml.children(e, null);
            }
            if (property.getValue() != null && !property.getValue().isEmpty()) {
                parent.addChild(org.kxml2.kdom.Node.TEXT, property.getValue());
            }
        }
        return elements;
    }

    private static String qualified(Element e) {
        return e.getNamespace() + e.getName();
    }

    private static int truncation(Element options) {
        Element preference = Wbxml.child(options, "BodyPreference");
        String size = Wbxml.text(preference, "TruncationSize");
        return size == null ? -1 : Integer.parseInt(size.trim());
    }

    /** The LongId of a search result: the item's server id, which is unique in the mailbox. */
    static String longId(Mailbox.Folder folder, Mailbox.Item item) {
        // The LongId here is simply the item's ServerId, unlike a real ActiveSync server, whose
        // LongId is a separate opaque identifier.
        return item.serverId;
    }

    /** The folder and the item a LongId names, or null. */
    static Object[] byLongId(Mailbox mailbox, String longId) {
        for (Mailbox.Folder folder : mailbox.folders.values()) {
            Mailbox.Item item = longId == null ? null : folder.item(longId);
            if (item != null) {
                return new Object[]{folder, item};
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- GAL and documents

    /** The settings' users with a word of their display name, names or alias, or their address, that starts with the query. */
    private static List<Element> galResults(Mailbox mailbox, String query) {
        List<Element> results = new ArrayList<>();
        String q = query.toLowerCase(Locale.ROOT);
        for (String address : mailbox.users.keySet()) {
            String[] gal = gal(mailbox, address);
            String names = (" " + gal[0] + " " + gal[1] + " " + gal[2] + " " + gal[8] + " " + address)
                    .toLowerCase(Locale.ROOT);
            if (names.contains(" " + q)) {
                String[] tags = {"DisplayName", "FirstName", "LastName", "Title", "Company", "Office", "Phone",
                        "MobilePhone", "Alias"};
                List<Element> properties = new ArrayList<>();
                for (int i = 0; i < tags.length; i++) {
                    if (!gal[i].isEmpty()) {
                        properties.add(Wbxml.el("GAL:", tags[i], gal[i]));
                    }
                }
                properties.add(Wbxml.el("GAL:", "EmailAddress", address));
                results.add(Wbxml.el(SEARCH, "Result", Wbxml.el(SEARCH, "Properties", properties)));
            }
        }
        return results;
    }

    /**
     * The GAL entry of a user from the setting "gal.address": display name, first name, last
     * name, title, company, office, phone, mobile phone, alias, separated by "|"; the address when
     * there is none.
     */
    static String[] gal(Mailbox mailbox, String address) {
        String[] fields = mailbox.settings.getProperty("gal." + address, address).split("\\|", -1);
        String[] gal = new String[9];
        for (int i = 0; i < gal.length; i++) {
            gal[i] = i < fields.length ? fields[i].trim() : "";
        }
        return gal;
    }

    /** The fields of the document at that UNC path, with either slash (path|content type|text), or null. */
    static String[] document(Mailbox mailbox, String link) {
        for (String name : mailbox.settings.stringPropertyNames()) {
            String[] doc = name.startsWith("doclib.") ? mailbox.settings.getProperty(name).split("\\|", -1) : null;
            if (doc != null && doc.length > 2 && doc[0].trim().replace('\\', '/').equals(link.replace('\\', '/'))) {
                return doc;
            }
        }
        return null;
    }

    /**
     * A DocumentLibrary search: the documents of the settings ("doclib.N=UNC path|content type|text"),
     * the one the EqualTo LinkId value names and, for a folder, those directly in it.
     */
    private static Element documentLibrary(Mailbox mailbox, Element query, int[] range) {
        String link = Wbxml.text(Wbxml.child(query, "EqualTo"), "Value");
        if (link == null || !link.startsWith("\\\\")) {
            return storeStatus("2");
        }
        String folder = link.endsWith("\\") ? link : link + "\\";
        List<Element> results = new ArrayList<>();
        boolean known = false;
        for (String name : mailbox.settings.stringPropertyNames()) {
            if (!name.startsWith("doclib.")) {
                continue;
            }
            String[] doc = mailbox.settings.getProperty(name).split("\\|", -1);
            String path = doc[0].trim();
            boolean inFolder = path.startsWith(folder) && path.indexOf('\\', folder.length()) < 0;
            known |= path.equals(link) || path.startsWith(folder);
            if (path.equals(link) || inFolder) {
                String text = doc.length > 2 ? doc[2] : "";
                // Every document is reported with IsFolder 0 and with the same fixed creation and
                // modification times, unlike a real document library, which marks folders and
                // gives each file its own times.
                results.add(Wbxml.el(SEARCH, "Result", Wbxml.el(SEARCH, "Properties",
                        Wbxml.el("DocumentLibrary:", "LinkId", path),
                        Wbxml.el("DocumentLibrary:", "DisplayName", path.substring(path.lastIndexOf('\\') + 1)),
                        Wbxml.el("DocumentLibrary:", "IsFolder", "0"),
                        Wbxml.el("DocumentLibrary:", "CreationDate", "2024-01-01T00:00:00.000Z"),
                        Wbxml.el("DocumentLibrary:", "LastModifiedDate", "2024-01-01T00:00:00.000Z"),
                        Wbxml.el("DocumentLibrary:", "IsHidden", "0"),
                        Wbxml.el("DocumentLibrary:", "ContentLength", text.getBytes(StandardCharsets.UTF_8).length),
                        Wbxml.el("DocumentLibrary:", "ContentType", doc.length > 1 ? doc[1].trim() : ""))));
            }
        }
        // 6: the document library (or document) is not found
        return known ? results(results, range) : storeStatus("6");
    }

    // ---------------------------------------------------------------- Find

    /**
     * Find in the mailbox: the Query's Class and CollectionId, and its FreeText in the keyword
     * query language (words, field:value for from, to, subject, body, "Received:M/d/yyyy..M/d/yyyy",
     * joined by AND).
     */
    private static Reply find(EasCall call, Mailbox mailbox) throws Exception {
        Element request = call.wbxml();
        Element criterion = Wbxml.child(Wbxml.child(request, "ExecuteSearch"), "MailBoxSearchCriterion");
        Element query = Wbxml.child(criterion, "Query");
        Element options = Wbxml.child(criterion, "Options");
        String freeText = Wbxml.text(query, "FreeText");
        int[] range = range(Wbxml.text(options, "Range"), 0, 99);
        if (query == null || freeText == null || freeText.trim().isEmpty() || range == null) {
            return Reply.wbxml(Wbxml.el(FIND, "Find", Wbxml.el(FIND, "Status", "2")));
        }
        String collection = Wbxml.text(query, "CollectionId");
        String itemClass = Wbxml.text(query, "Class");
        boolean deep = Wbxml.child(options, "DeepTraversal") != null;
        List<Element> found = new ArrayList<>();
        synchronized (mailbox) {
            for (Mailbox.Folder folder : mailbox.folders.values()) {
                if ((itemClass != null && !itemClass.equals(folder.itemClass()))
                        || (collection != null && !inCollections(mailbox, folder, List.of(collection), deep))) {
                    continue;
                }
                for (int i = folder.items.size() - 1; i >= 0; i--) {
                    Mailbox.Item item = folder.items.get(i);
                    Boolean match = matchesKeywords(item, freeText);
                    if (match == null) {
                        return Reply.wbxml(Wbxml.el(FIND, "Find", Wbxml.el(FIND, "Status", "2")));
                    }
                    if (match) {
                        found.add(Wbxml.el(FIND, "Result", Wbxml.el(AIRSYNC, "Class", folder.itemClass()),
                                Wbxml.el(AIRSYNC, "ServerId", item.serverId),
                                Wbxml.el(AIRSYNC, "CollectionId", folder.serverId),
                                Wbxml.el(FIND, "Properties", findProperties(item))));
                    }
                }
            }
        }
        List<Element> page = new ArrayList<>();
        for (int i = range[0]; i <= range[1] && i < found.size(); i++) {
            page.add(found.get(i));
        }
        return Reply.wbxml(Wbxml.el(FIND, "Find", Wbxml.el(FIND, "Status", "1"),
                Wbxml.el(FIND, "Response", Wbxml.el("ItemOperations:", "Store", "Mailbox"),
                        Wbxml.el(FIND, "Status", "1"), page,
                        page.isEmpty() ? null : Wbxml.el(FIND, "Range", range[0] + "-" + (range[0] + page.size() - 1)),
                        Wbxml.el(FIND, "Total", found.size()))));
    }

    private static List<Element> findProperties(Mailbox.Item item) {
        List<Element> properties = new ArrayList<>();
        for (String key : new String[]{"Email:Subject", "Email:DateReceived", "Email:DisplayTo", "Email:From",
                "Email:Read", "Email:Importance"}) {
            String value = item.properties.get(key);
            if (value != null) {
                properties.add(Wbxml.el(key.substring(0, 6), key.substring(6), value));
            }
        }
        if (item.body != null) {
            properties.add(Wbxml.el(FIND, "Preview", item.body.substring(0, Math.min(255, item.body.length()))));
        }
        return properties;
    }

    /** Whether the item meets every AND part of the keyword query; null for a part it can't read. */
    private static Boolean matchesKeywords(Mailbox.Item item, String query) {
        for (String part : query.trim().split("\\s+AND\\s+")) {
            part = part.trim();
            int colon = part.indexOf(':');
            String field = colon > 0 ? part.substring(0, colon).toLowerCase(Locale.ROOT) : "";
            String value = (colon > 0 ? part.substring(colon + 1) : part).replace("\"", "").trim();
            String text;
            switch (field) {
                case "received": {
                    String[] span = value.split("\\.\\.");
                    Date received = date(item.properties.get("Email:DateReceived"));
                    Date from = day(span[0]);
                    Date to = span.length > 1 ? day(span[1]) : from;
                    if (from == null || to == null) {
                        return null;
                    }
                    if (received == null || received.before(from)
                            || !received.before(new Date(to.getTime() + 24 * 3600 * 1000L))) {
                        return false;
                    }
                    continue;
                }
                case "from": text = item.properties.get("Email:From"); break;
                case "to": text = item.properties.get("Email:To"); break;
                case "cc": text = item.properties.get("Email:Cc"); break;
                case "subject": text = item.properties.get("Email:Subject"); break;
                case "body": text = item.body; break;
                default: text = searchable(item); value = part.replace("\"", "");
            }
            if (text == null || !containsAll(text.toLowerCase(Locale.ROOT), words(value))) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- helpers

    /** "start-end" as two numbers; the default when absent; null when malformed or reversed. */
    static int[] range(String text, int start, int end) {
        if (text == null) {
            return new int[]{start, end};
        }
        String[] parts = text.trim().split("-");
        try {
            int[] range = {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
            return range[0] <= range[1] ? range : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String textOf(Element e) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.isText(i)) {
                text.append(e.getText(i));
            }
        }
        return text.toString().trim();
    }

    /** A date in the forms ActiveSync uses: 2024-01-02T03:04:05.000Z or 20240102T030405Z; null if neither. */
    static Date date(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyyMMdd'T'HHmmss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            try {
                return utc(pattern).parse(text.trim());
            } catch (ParseException ignored) {
                // the next form
            }
        }
        return null;
    }

    private static Date day(String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
