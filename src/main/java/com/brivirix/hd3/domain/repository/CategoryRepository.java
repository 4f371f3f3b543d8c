package com.brivirix.hd3.domain.repository;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The categories (Outlook colour categories) of the accounts, kept in memory: each name of an
 * account (compared without case) has an index, the id of its row. A message keeps its
 * categories as the list of their indexes.
 */
public class CategoryRepository {

    /** Account id to (lower-case name to index). */
    private final Map<Long, Map<String, Long>> mCategories = new HashMap<>();
    /**
     * Indexes are shared by all accounts, so two accounts never get the same index.
     */
    private long mNextId = 1;

    public CategoryRepository() {
    }

    /**
     * The indexes of the named categories of the account, comma-separated in the order of the
     * names ("" for none). With create, a name the account has no category for gets a new one;
     * without, it is left out.
     */
    public synchronized String createCategoryIndexesStr(long accountId, List<String> names, boolean create) {
        StringBuilder indexes = new StringBuilder();
        // A null list gives "" without creating a map for the account.
        if (names == null) {
            return "";
        }
        Map<String, Long> categories = mCategories.get(accountId);
        // The account's map is created even when create is false and nothing is added to it.
        if (categories == null) {
            categories = new LinkedHashMap<>();
            mCategories.put(accountId, categories);
        }
        for (String name : names) {
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            // Trimmed and lower-cased with Locale.ROOT, so "Red " and "red" share one index
            // whatever the device locale.
            String key = name.trim().toLowerCase(Locale.ROOT);
            Long index = categories.get(key);
            if (index == null && create) {
                index = mNextId++;
                categories.put(key, index);
            }
            // A name repeated in another case is listed once: ["Red", "red"] gives "1", not "1,1".
            if (index != null && !containsIndex(indexes, index)) {
                if (indexes.length() > 0) {
                    indexes.append(',');
                }
                indexes.append(index);
            }
        }
        return indexes.toString();
    }

    private static boolean containsIndex(StringBuilder indexes, long index) {
        // Wrapping both sides in commas stops a match inside a longer number. Index 1 is not found
        // in "12,3", since ",1," is not in ",12,3,".
        return ("," + indexes + ",").contains("," + index + ",");
    }
}
