// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The one mailbox the server keeps in memory: its folders and their items, what changed when
 * (each change gets the next number of one counter), the sync keys it gave out (a key stands for
 * the counter's value when it was given), the users who may sign in, and the policy keys.
 * All access is synchronized on the mailbox.
 */
final class Mailbox {

    /** A folder; type as FolderSync gives it (2 Inbox, 3 Drafts, 4 Deleted Items, 5 Sent Items ...). */
    static final class Folder {
        final String serverId;
        String parentId;
        String name;
        final int type;
        /** The counter values of the folder's creation and last change. */
        int created;
        int modified;
        final List<Item> items = new ArrayList<>();
        /** Items deleted from the folder: server id to the counter value of the delete. */
        final Map<String, Integer> deleted = new LinkedHashMap<>();

        Folder(String serverId, String parentId, String name, int type) {
            this.serverId = serverId;
            this.parentId = parentId;
            this.name = name;
            this.type = type;
        }

        /** The AirSync class of the folder's items. */
        String itemClass() {
            switch (type) {
                case 7: case 15: return "Tasks";
                case 8: case 13: return "Calendar";
                case 9: case 14: return "Contacts";
                case 10: case 17: return "Notes";
                default: return "Email";
            }
        }

        Item item(String serverId) {
            for (Item item : items) {
                if (item.serverId.equals(serverId)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * An item: its ApplicationData as the tags and texts of its properties ("Email:Subject" to
     * "Hello"), its text body, its MIME form, and its attachments.
     */
    static final class Item {
        final String serverId;
        final Map<String, String> properties = new LinkedHashMap<>();
        String body;
        String mime;
        final List<Attachment> attachments = new ArrayList<>();
        int created;
        int modified;

        Item(String serverId) {
            this.serverId = serverId;
        }
    }

    static final class Attachment {
        final String fileReference;
        final String name;
        final String contentType;
        final byte[] content;

        Attachment(String fileReference, String name, String contentType, byte[] content) {
            this.fileReference = fileReference;
            this.name = name;
            this.contentType = contentType;
            this.content = content;
        }
    }

    /** The address of the mailbox's owner; mail sent to it is delivered to the Inbox. */
    final String owner;
    /** Who may sign in: address (or user name) to password. */
    final Map<String, String> users = new LinkedHashMap<>();
    final Properties settings;

    final Map<String, Folder> folders = new LinkedHashMap<>();
    /** Folders deleted: server id to the counter value of the delete. */
    final Map<String, Integer> deletedFolders = new LinkedHashMap<>();
    private final Map<String, Integer> mSyncKeys = new LinkedHashMap<>();
    /** Policy keys given out and acknowledged: commands that carry one of them are served. */
    final Set<String> policyKeys = new HashSet<>();
    /** Conversations moved with MoveAlways: ConversationId to the server id of their folder. */
    final Map<String, String> alwaysMoved = new LinkedHashMap<>();
    /** Policy keys given with a policy and not acknowledged yet. */
    final Set<String> temporaryPolicyKeys = new HashSet<>();
    private int mCounter;
    private int mNextId = 100;

    Mailbox(Properties settings) {
        this.settings = settings;
        for (String user : settings.getProperty("users", "").split(",")) {
            int colon = user.indexOf(':');
            if (colon > 0) {
                users.put(user.substring(0, colon).trim(), user.substring(colon + 1).trim());
            }
        }
        owner = settings.getProperty("owner", users.isEmpty() ? "" : users.keySet().iterator().next());
    }

    /** The next value of the change counter. */
    synchronized int tick() {
        return ++mCounter;
    }

    synchronized int counter() {
        return mCounter;
    }

    /** A new server id, unique in the mailbox. */
    synchronized String newId() {
        return String.valueOf(mNextId++);
    }

    /** A new sync key that stands for the counter's value now. */
    synchronized String newSyncKey() {
        String key = "{" + newId() + "}" + mCounter;
        mSyncKeys.put(key, mCounter);
        return key;
    }

    /**
     * A new sync key that stands for an earlier counter value: 0 for a new sync relationship, or
     * the last change a partial reply (MoreAvailable) gave.
     */
    synchronized String newSyncKey(int point) {
        String key = "{" + newId() + "}" + point;
        mSyncKeys.put(key, point);
        return key;
    }

    /** The counter's value the key stands for; 0 for "0"; null for a key the server never gave. */
    synchronized Integer syncKeyPoint(String key) {
        // Any key ever given passes here, for any collection and for FolderSync alike. The real
        // server keeps a sync key per collection and drops superseded ones.
        return "0".equals(key) ? Integer.valueOf(0) : mSyncKeys.get(key);
    }

    synchronized Folder folder(String serverId) {
        return serverId == null ? null : folders.get(serverId);
    }

    /** The first folder of that type, or null. */
    synchronized Folder folderOfType(int type) {
        for (Folder folder : folders.values()) {
            if (folder.type == type) {
                return folder;
            }
        }
        return null;
    }

    synchronized Folder addFolder(String parentId, String name, int type) {
        Folder folder = new Folder(newId(), parentId, name, type);
        folder.created = folder.modified = tick();
        folders.put(folder.serverId, folder);
        return folder;
    }

    /** Adds an item to the folder as a change the folder's next sync reports. */
    synchronized Item addItem(Folder folder, Item item) {
        item.created = item.modified = tick();
        folder.items.add(item);
        notifyAll();
        return item;
    }

    synchronized void changeItem(Item item) {
        item.modified = tick();
        notifyAll();
    }

    synchronized void deleteItem(Folder folder, Item item) {
        folder.items.remove(item);
        folder.deleted.put(item.serverId, tick());
        notifyAll();
    }

    /** Whether the folder changed after the counter's value point. */
    synchronized boolean changedSince(Folder folder, int point) {
        for (Item item : folder.items) {
            if (item.modified > point) {
                return true;
            }
        }
        for (int at : folder.deleted.values()) {
            if (at > point) {
                return true;
            }
        }
        return false;
    }
}
