package com.brivirix.hd3.domain.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The Focused Inbox classifier: a sender the user gets mail from often is Focused, the others are
 * Other. Each successful sync hands it the senders of the mail it brought ("Name <address>" or a
 * bare address); it counts them per address (key "count:<address>") and keeps the addresses that
 * reached FOCUSED_COUNT in the set "focused_senders" of the SharedPreferences "focused_inbox",
 * where the host reads the classification.
 */
public class FocusedInboxSyncManager {
    private static final String TAG = "FocusedInbox";

    private static final String PREFERENCES_NAME = "focused_inbox";
    private static final String KEY_FOCUSED_SENDERS = "focused_senders";
    private static final String KEY_COUNT_PREFIX = "count:";
    private static final int FOCUSED_COUNT = 3;

    private final SharedPreferences mPreferences;

    public FocusedInboxSyncManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two syncs on this instance don't read the same count and both write the same
     * +1.
     */
    public synchronized void inboxClassify(Collection<String> senders) {
        if (senders == null || senders.isEmpty()) {
            return;
        }
        // The set from getStringSet must not be modified, so it is copied first.
        Set<String> focused = new HashSet<>(mPreferences.getStringSet(KEY_FOCUSED_SENDERS, new HashSet<>()));
        SharedPreferences.Editor editor = mPreferences.edit();
        // Counts written in this call are kept here. The editor's pending puts are not readable
        // through mPreferences before commit, so a sender listed twice in one batch counts 2.
        Map<String, Integer> counts = new HashMap<>();
        int newlyFocused = 0;
        for (String sender : senders) {
            String address = address(sender);
            if (address == null) {
                continue;
            }
            String key = KEY_COUNT_PREFIX + address;
            Integer pending = counts.get(key);
            int count = (pending != null ? pending : mPreferences.getInt(key, 0)) + 1;
            counts.put(key, count);
            editor.putInt(key, count);
            // add is false for an address already focused, so newlyFocused counts only first
            // crossings. A sender seen twice before and once now reaches 3 and becomes Focused.
            // Counts keep growing after that.
            if (count >= FOCUSED_COUNT && focused.add(address)) {
                newlyFocused++;
            }
        }
        editor.putStringSet(KEY_FOCUSED_SENDERS, focused);
        // commit, so a count is not lost to the next sync that reads it
        editor.commit();
        LogTimber.tag(TAG).d("%d senders classified, %d newly focused", senders.size(), newlyFocused);
    }

    /** The address of "Name <address>" or of a bare address, in lower case; null when empty. */
    private static String address(String sender) {
        if (TextUtils.isEmpty(sender)) {
            return null;
        }
        String address = sender;
        int open = sender.lastIndexOf('<');
        int close = sender.lastIndexOf('>');
        if (open >= 0 && close > open) {
            address = sender.substring(open + 1, close);
        }
        // Locale.US keeps case folding the same on every device locale.
        address = address.trim().toLowerCase(Locale.US);
        return address.isEmpty() ? null : address;
    }
}
