package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.AttachmentEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attachments of messages (messageKey) and of calendar events (eventKey), kept in memory by
 * id. Rows are handed out and stored as copies; a new row gets the next id when it is saved.
 */
public class AttachmentRepository {

    private final Map<Long, AttachmentEntity> mRows = new LinkedHashMap<>();
    private long mNextId = 1;

    public AttachmentRepository() {
    }

    /** An unsaved attachment (id -1) with the default values. */
    public AttachmentEntity createEmptyAttachment() {
        return new AttachmentEntity();
    }

    /**
     * Inserts the attachment (giving it the next id when it has none) or replaces the stored row
     * of its id.
     */
    public synchronized void save(AttachmentEntity attachment) {
        // An id of zero or below counts as unsaved. The caller's entity itself gets the new id, so
        // after save it carries the id of its stored row.
        if (attachment.getId() <= 0) {
            attachment.setId(mNextId);
        }
        // This keeps mNextId above every stored id, including ids a caller set. For example,
        // saving id 10 while mNextId is 3 makes the next new row 11, so a later insert can't take
        // an existing id.
        mNextId = Math.max(mNextId, attachment.getId() + 1);
        // Rows.copyOf(attachment) is stored, not the argument itself.
        mRows.put(attachment.getId(), Rows.copyOf(attachment));
    }

    /** The attachments of the message, in the order they were stored (empty when none). */
    public synchronized AttachmentEntity[] getAttachmentWithMessageId(long messageId) {
        return getMessageAttachments(messageId).toArray(new AttachmentEntity[0]);
    }

    /**
     * The order is insertion order because mRows is a LinkedHashMap. A row replaced by save keeps
     * its first position.
     */
    synchronized List<AttachmentEntity> getMessageAttachments(long messageId) {
        List<AttachmentEntity> attachments = new ArrayList<>();
        for (AttachmentEntity row : mRows.values()) {
            if (row.getMessageKey() == messageId) {
                attachments.add(Rows.copyOf(row));
            }
        }
        return attachments;
    }

    synchronized void deleteMessageAttachments(long messageId) {
        // removeIf on the values view removes the entries from the map itself.
        mRows.values().removeIf(row -> row.getMessageKey() == messageId);
    }

    /**
     * Replaces the attachments of a calendar event by the given ones (null entries are skipped),
     * which are saved as the event's (eventKey) for the account.
     */
    synchronized void replaceEventAttachments(long accountId, long eventId, List<AttachmentEntity> attachments) {
        // Rows are removed through the iterator so the map can change while it is walked.
        Iterator<AttachmentEntity> rows = mRows.values().iterator();
        while (rows.hasNext()) {
            AttachmentEntity row = rows.next();
            // Only event rows of this account that hang on no message (messageKey zero or below)
            // are dropped. A row that also has a messageKey stays.
            if (row.getEventKey() == eventId && row.getAccountKey() == accountId && row.getMessageKey() <= 0) {
                rows.remove();
            }
        }
        // The list itself must not be null; only its entries may be.
        for (AttachmentEntity attachment : attachments) {
            if (attachment == null) {
                continue;
            }
            attachment.setAccountKey(accountId);
            attachment.setEventKey(eventId);
            // The caller's entities are changed. Their id is reset so each one is inserted as a
            // new row, even if it held the id of a stored row.
            attachment.setId(-1);
            save(attachment);
        }
    }
}
