package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.EasRecipientEntity;
import com.brivirix.hd3.domain.model.BatchType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * The S/MIME certificates of recipients that the servers resolved (ResolveRecipients), kept in
 * memory by id. Rows are handed out and stored as copies; a new row gets the next id when it is
 * saved.
 */
public class EasRecipientRepository {

    private final Map<Long, EasRecipientEntity> mRows = new LinkedHashMap<>();
    private long mNextId = 1;

    public EasRecipientRepository() {
    }

    /** An unsaved recipient (id -1) with the default values. */
    public EasRecipientEntity createEmptyEasRecipient() {
        return new EasRecipientEntity();
    }

    /** The account's recipients of those addresses (compared without case). */
    public synchronized List<EasRecipientEntity> findRecipients(List<String> emailAddresses, long accountId) {
        List<EasRecipientEntity> found = new ArrayList<>();
        for (EasRecipientEntity row : mRows.values()) {
            // Rows without an address never match. A non-empty emailAddresses must not be null.
            if (row.getAccountKey() == accountId && contains(emailAddresses, row.getEmailAddress())) {
                found.add(Rows.copyOf(row));
            }
        }
        return found;
    }

    /** Whether the account has a recipient of that address (compared without case). */
    public synchronized boolean exist(long accountId, String emailAddress) {
        for (EasRecipientEntity row : mRows.values()) {
            if (row.getAccountKey() == accountId && row.getEmailAddress() != null
                    && row.getEmailAddress().equalsIgnoreCase(emailAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a batch: an Insert stores its recipient as a new row (which gets the next id), an
     * Update replaces the row of its recipient's id.
     */
    public synchronized void applyBatch(List<Pair<BatchType, EasRecipientEntity>> operations) {
        for (Pair<BatchType, EasRecipientEntity> operation : operations) {
            EasRecipientEntity recipient = operation.getSecond();
            // An Insert always gets a new id, even when the recipient already had one. An Update
            // without an id is inserted as a new row.
            if (operation.getFirst() == BatchType.Insert || recipient.getId() <= 0) {
                // The caller's entity gets the id, as in save of the other repositories.
                recipient.setId(mNextId);
            }
            // This keeps mNextId above every stored id, so new rows can't take the id of an
            // Update.
            mNextId = Math.max(mNextId, recipient.getId() + 1);
            mRows.put(recipient.getId(), Rows.copyOf(recipient));
        }
    }

    public synchronized void deleteRecipientsByIds(Set<Long> ids) {
        // Removing through keySet removes the map entries. Ids that aren't stored are ignored.
        mRows.keySet().removeAll(ids);
    }

    /** Marks the recipients of those ids revoked or not. */
    synchronized void updateRevoked(Set<Long> ids, boolean revoked) {
        // The stored rows are changed in place; copies handed out earlier keep their old value.
        for (Long id : ids) {
            EasRecipientEntity row = mRows.get(id);
            if (row != null) {
                row.setRevoked(revoked);
            }
        }
    }

    private static boolean contains(List<String> addresses, String address) {
        if (address == null) {
            return false;
        }
        for (String candidate : addresses) {
            // Null entries in the list never match, since equalsIgnoreCase(null) is false.
            if (address.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }
}
