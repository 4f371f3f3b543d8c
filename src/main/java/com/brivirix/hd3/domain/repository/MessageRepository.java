package com.brivirix.hd3.domain.repository;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.ICalAttendeeEntity;
import com.brivirix.hd3.domain.entity.ICalEventEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.FetchEmailBody;
import com.brivirix.hd3.domain.model.FetchEmailItem;
import com.brivirix.hd3.domain.model.FetchRequest;
import com.brivirix.hd3.domain.model.MessageBody;
import com.brivirix.hd3.domain.model.MimeHeaderItem;
import com.brivirix.hd3.utils.PackedString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Pair;

/**
 * The mail messages, kept in memory by id. Their attachments are rows of the
 * AttachmentRepository (a message read here carries them; a message saved with a list of
 * attachments stores that list as its attachments). What the MessageEntity has no field for (the
 * header and fetch values such as the subject, the full-text index, the IRM data and the delete
 * flag) is kept beside the row as named columns. Rows are handed out and stored as copies; a new
 * row gets the next id when it is saved.
 */
public class MessageRepository {

    private static final String TAG = "MessageRepository";

    /** Status of save(List) when a message is filed in no mailbox (nothing is stored then). */
    private static final int STATUS_NOT_FILED = 65632;

    private static final int SNIPPET_LENGTH = 200;

    /** The message flags of an outgoing meeting response: accepted, declined, tentative. */
    private static final int FLAG_MEETING_ACCEPT = 64;
    private static final int FLAG_MEETING_DECLINE = 128;
    private static final int FLAG_MEETING_TENTATIVE = 256;

    private static final String COLUMN_DELETED = "DELETED";
    private static final String COLUMN_FTS = "FTS";
    private static final String[] IRM_COLUMNS = {
            "IRM_ID", "IRM_NAME", "IRM_DESCRIPTION", "IRM_OWNER", "IRM_EXPIRATION", "IRM_FLAGS"};

    private static final Pattern HTML_DROPPED = Pattern.compile(
            "(?is)<(style|script|head)\\b.*?</\\1\\s*>|<!--.*?-->");
    private static final Pattern HTML_TAG = Pattern.compile("(?s)<[^>]*>");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    private static final DateTimeFormatter ICAL_UTC =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ICAL_LOCAL = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");

    private final Context mContext;
    private final AttachmentRepository mAttachments;
    /**
     * Insertion order is kept, so findIds and findId go through messages in the order they were
     * first stored.
     */
    private final Map<Long, MessageEntity> mRows = new LinkedHashMap<>();
    /**
     * The side columns of each message are kept by id and removed only by deleteMessageById.
     */
    private final Map<Long, Map<String, Object>> mColumns = new HashMap<>();
    private long mNextId = 1;

    public MessageRepository(Context context, AttachmentRepository attachmentRepository) {
        mContext = context;
        mAttachments = attachmentRepository;
    }

    /** An unsaved message (id -1) with the default values. */
    public MessageEntity createEmptyMessage() {
        return new MessageEntity();
    }

    /** The message of that id with its attachments, or null. */
    public synchronized MessageEntity getMessage(long messageId) {
        MessageEntity row = mRows.get(messageId);
        if (row == null) {
            return null;
        }
        // The caller gets a copy, so changing it doesn't change the stored row until it is saved.
        MessageEntity message = Rows.copyOf(row);
        message.setAttachments(mAttachments.getMessageAttachments(messageId));
        return message;
    }

    /**
     * Inserts the message (giving it the next id when it has none) or replaces the stored row of
     * its id; the subject, sender and date it carries are stored in the columns a fetch sets. When
     * the message carries a list of attachments, that list becomes its attachments.
     */
    public synchronized void save(MessageEntity message) {
        // The id is set on the caller's message too, so after saving the caller knows the id of
        // the new row.
        if (message.getId() <= 0) {
            message.setId(mNextId);
        }
        // A message saved with its own id pushes the counter past it, so a later new row can't
        // take that id: saving id 10 while the next id is 3 makes the next id 11.
        mNextId = Math.max(mNextId, message.getId() + 1);
        // The stored row is a copy without attachments. Those live only in the
        // AttachmentRepository, and getMessage reads them again each time.
        MessageEntity row = Rows.copyOf(message);
        row.setAttachments(null);
        mRows.put(message.getId(), row);
        Map<String, Object> columns = columns(message.getId());
        putIfSet(columns, "SUBJECT", message.getSubject());
        putIfSet(columns, "FROM", message.getFrom());
        putIfSet(columns, "DISPLAY_NAME", message.getDisplayName());
        putIfSet(columns, "TIMESTAMP", message.getTimestamp());
        List<AttachmentEntity> attachments = message.getAttachments();
        // A null list leaves the stored attachments alone, while an empty list deletes them all.
        if (attachments != null) {
            mAttachments.deleteMessageAttachments(message.getId());
            for (AttachmentEntity attachment : attachments) {
                // The caller's attachment objects are keyed to this message and its account before
                // they are saved.
                attachment.setMessageKey(message.getId());
                attachment.setAccountKey(message.getAccountKey());
                mAttachments.save(attachment);
            }
        }
    }

    /**
     * Saves a batch of messages, all or none.
     *
     * @return 0 when they are stored, else an error status (a message filed in no mailbox)
     */
    public synchronized int save(List<MessageEntity> messages) {
        // Every message is checked before any is saved, so one message without a mailbox leaves
        // the whole batch unstored. An empty list stores nothing and returns 0.
        for (MessageEntity message : messages) {
            if (message.getMailboxKey() <= 0) {
                LogTimber.tag(TAG, message.getAccountKey()).w("message %s is filed in no mailbox",
                        message.getServerId());
                return STATUS_NOT_FILED;
            }
        }
        for (MessageEntity message : messages) {
            save(message);
        }
        return 0;
    }

    /** Removes the message and its attachments. DeleteOptionParam.None removes nothing else. */
    public synchronized void deleteMessageById(long messageId, DeleteOptionParam option) {
        // The side columns and attachments are removed even when no row of that id exists.
        if (mRows.remove(messageId) != null) {
            LogTimber.tag(TAG).v("message %d deleted (%s)", messageId, option);
        }
        mColumns.remove(messageId);
        mAttachments.deleteMessageAttachments(messageId);
    }

    /**
     * Deletes the message for the user only: it is flagged deleted (no longer shown) and stays
     * until its server deletes it, so no delete goes to the server.
     */
    public synchronized void uiDeleteMessage(long messageId) {
        // Only an existing row gets the flag, so no column map is made for unknown ids.
        if (mRows.containsKey(messageId)) {
            columns(messageId).put(COLUMN_DELETED, Boolean.TRUE);
        }
    }

    /** Removes every message of the account's mailbox, with their attachments. */
    public synchronized void deleteAllMessageByMailboxId(long accountId, long mailboxId) {
        // findIds returns a new list, so deleting rows while looping doesn't touch the map being
        // iterated.
        for (Long id : findIds(accountId, mailboxId)) {
            deleteMessageById(id, DeleteOptionParam.None);
        }
    }

    /** Flags every message of the account's mailbox deleted (updateSearchKeyword clears it). */
    public synchronized void updateDeleteFlagsAllMessageByMailboxId(long accountId, long mailboxId) {
        for (Long id : findIds(accountId, mailboxId)) {
            columns(id).put(COLUMN_DELETED, Boolean.TRUE);
        }
    }

    /** Removes the message of that server id in the mailbox: the server no longer has it. */
    public synchronized void deleteMessageBecauseObjectNotFound(Long mailboxId, String serverId) {
        // A null mailbox or server id deletes nothing.
        if (mailboxId == null || serverId == null) {
            return;
        }
        long id = findId(mailboxId, -1, serverId);
        if (id > 0) {
            LogTimber.tag(TAG).i("message %s of mailbox %d is gone from the server", serverId, mailboxId);
            deleteMessageById(id, DeleteOptionParam.None);
        }
    }

    /** The id of the message of that server id in the mailbox, or -1. */
    public synchronized long getMessageIdByServerId(MailboxEntity mailbox, String serverId) {
        return findId(mailbox.getId(), -1, serverId);
    }

    /** The id of the search result of that server id from the source mailbox, or -1. */
    public synchronized long findMessageIdByServerIdFromSearch(long searchMailboxId,
            MailboxEntity sourceMailbox, String serverId) {
        return findId(searchMailboxId, sourceMailbox.getId(), serverId);
    }

    /** The id and flags2 of the message of that server id in the mailbox, or null. */
    public synchronized Pair<Long, Integer> getMessageIdAndFlags2(long mailboxId, String serverId) {
        long id = findId(mailboxId, -1, serverId);
        // An id above 0 comes from a stored row, so the get can't return null.
        return id <= 0 ? null : new Pair<>(id, mRows.get(id).getFlags2());
    }

    /**
     * Sets the search keyword of the messages, which are results of the current search again (a
     * delete flag set before the search is cleared).
     */
    public synchronized void updateSearchKeyword(String keyword, List<Long> messageIds) {
        for (Long id : messageIds) {
            MessageEntity row = mRows.get(id);
            if (row != null) {
                row.setSearchKeyword(keyword);
                // Ids without a row are skipped. The delete flag goes only from the rows that are
                // found.
                columns(id).remove(COLUMN_DELETED);
            }
        }
    }

    /** The packed meeting data of the message, or null. */
    public synchronized String getMeetingInfo(long messageId) {
        MessageEntity row = mRows.get(messageId);
        return row == null ? null : row.getMeetingInfo();
    }

    /**
     * Merges the meeting of an iCalendar text (its first VEVENT: UID, DTSTAMP, DTSTART, DTEND,
     * SUMMARY as TITLE, LOCATION as LOC, ORGANIZER as ORGMAIL) into the packed meeting data and
     * stores it on the message. Times are written in the compact UTC form.
     */
    public synchronized void updateMeetingInfo(long messageId, String meetingInfo, String iCalendar) {
        MessageEntity row = mRows.get(messageId);
        // Keys the event doesn't have keep their value in the packed data.
        Map<String, String> event = readEvent(iCalendar);
        if (row == null || event.isEmpty()) {
            return;
        }
        PackedString packed = new PackedString(meetingInfo);
        for (Map.Entry<String, String> entry : event.entrySet()) {
            packed.put(entry.getKey(), entry.getValue());
        }
        row.setMeetingInfo(packed.toString());
    }

    /** Stores the bodies rebuilt from the message's MIME (protocol 2.5 and 12.x). */
    public synchronized void updateMessageBodyEx2003(MessageBody body, long messageId) {
        MessageEntity row = mRows.get(messageId);
        if (row != null && body != null) {
            row.setText(body.getText());
            row.setHtml(body.getHtml());
        }
    }

    /** Stores the fetched bodies; the full body stands in for a missing HTML body. */
    public synchronized void updateBody(long messageId, FetchEmailBody body) {
        MessageEntity row = mRows.get(messageId);
        if (row != null) {
            row.setText(body.getTextBody());
            // The full body stands in only when the HTML body is null.
            row.setHtml(body.getHtmlBody() != null ? body.getHtmlBody() : body.getFullBody());
        }
    }

    /**
     * Writes the values a fetch set (not null) over the message.
     *
     * @return the number of rows updated (0 or 1)
     */
    public synchronized int updateEmailFetchItem(long messageId, FetchEmailItem item) {
        MessageEntity row = mRows.get(messageId);
        if (row == null) {
            return 0;
        }
        if (item.getToList() != null) {
            row.setTo(item.getToList());
        }
        if (item.getCcList() != null) {
            row.setCc(item.getCcList());
        }
        if (item.getConversationId() != null) {
            row.setConversationId(item.getConversationId());
        }
        if (item.getMessageBody() != null) {
            row.setText(item.getMessageBody().getText());
            row.setHtml(item.getMessageBody().getHtml());
        }
        // Null values leave the stored columns as they were, so a partial fetch only adds to them.
        Map<String, Object> columns = columns(messageId);
        putIfSet(columns, "FETCH_LOADED", item.getFetchLoaded());
        putIfSet(columns, "FLAGS_FETCH_ERROR", item.getFlagsFetchError());
        putIfSet(columns, "CATEGORY_INDEX", item.getCategoryIndex());
        putIfSet(columns, "PRIORITY", item.getPriority());
        putIfSet(columns, "TIMESTAMP", item.getTimestamp());
        putIfSet(columns, "THREAD_TOPIC", item.getThreadTopic());
        putIfSet(columns, "DISPLAY_NAME", item.getDisplayName());
        putIfSet(columns, "FROM", item.getFromList());
        putIfSet(columns, "FLAGS", item.getFlags());
        putIfSet(columns, "FLAGS_DMS", item.getFlagsDMS());
        putIfSet(columns, "REPLY_TO", item.getReplyToList());
        putIfSet(columns, "SUBJECT", item.getSubject());
        putIfSet(columns, "LAST_REPLY_TIME", item.getLastReplyTime());
        putIfSet(columns, "DISPLAY_TO", item.getDisplayTo());
        putIfSet(columns, IRM_COLUMNS[0], item.getIrmId());
        putIfSet(columns, IRM_COLUMNS[1], item.getIrmName());
        putIfSet(columns, IRM_COLUMNS[2], item.getIrmDescription());
        putIfSet(columns, IRM_COLUMNS[3], item.getIrmOwner());
        putIfSet(columns, IRM_COLUMNS[4], item.getIrmExpiration());
        putIfSet(columns, IRM_COLUMNS[5], item.getIrmFlags());
        putIfSet(columns, "SNIPPET", item.getSnippet());
        return 1;
    }

    /** Stores the header fields read from the message's MIME. */
    public synchronized void updateMessageHeader(long messageId, MimeHeaderItem header) {
        MessageEntity row = mRows.get(messageId);
        if (row == null) {
            return;
        }
        // A sensitivity of -1 leaves the stored value unchanged.
        if (header.getSensitivity() != -1) {
            row.setSensitivity(header.getSensitivity());
        }
        Map<String, Object> columns = columns(messageId);
        putIfSet(columns, "MESSAGE_ID", header.getMessageId());
        putIfSet(columns, "THREAD_ID", header.getThreadId());
        putIfSet(columns, "IN_REPLY_TO", header.getInReplyTo());
        putIfSet(columns, "MIME_HEADER", header.getMimeHeader());
        putIfSet(columns, "REFERENCES", header.getReferences());
        putIfSet(columns, "THREAD_TOPIC", header.getThreadTopic());
        putIfSet(columns, "THREAD_INDEX", header.getThreadIndex());
    }

    /**
     * Drops the rights management (IRM) data of the message, whose protection was removed.
     *
     * @return the number of rows updated (0 or 1)
     */
    public synchronized int updateMessageRMInfo(long messageId) {
        if (!mRows.containsKey(messageId)) {
            return 0;
        }
        Map<String, Object> columns = columns(messageId);
        for (String column : IRM_COLUMNS) {
            columns.remove(column);
        }
        return 1;
    }

    /**
     * Updates the full-text index entry of the message: the lower-case words of its subject,
     * addresses and bodies. Only mail folders (types below MailboxEntity.TYPE_NOT_EMAIL) are
     * indexed.
     */
    public synchronized void updateMessageFts(int mailboxType, long messageId) {
        MessageEntity row = mRows.get(messageId);
        if (row == null) {
            return;
        }
        Map<String, Object> columns = columns(messageId);
        // Messages of a mailbox that is not mail lose any index entry they had.
        if (mailboxType >= MailboxEntity.TYPE_NOT_EMAIL) {
            columns.remove(COLUMN_FTS);
            return;
        }
        StringBuilder text = new StringBuilder();
        // The subject and sender come from the side columns, which save and the fetch fill. The
        // HTML body is indexed as text.
        for (Object part : new Object[]{columns.get("SUBJECT"), columns.get("FROM"), row.getTo(),
                row.getCc(), row.getText(), row.getHtml() == null ? null : stripHtml(row.getHtml())}) {
            if (part != null) {
                text.append(part).append(' ');
            }
        }
        // Locale.ROOT keeps lower-casing the same on every device locale, for example an "I" in a
        // Turkish locale.
        columns.put(COLUMN_FTS, SPACES.matcher(text).replaceAll(" ").trim().toLowerCase(Locale.ROOT));
    }

    /**
     * The snippet of a message: the start of its text body, or of its HTML body made text, with
     * the white space collapsed (at most 200 characters; "" when it has no body).
     */
    public String getSnippet(String text, String html) {
        // The text body wins when it is non-empty. A 250-character body gives its first 200
        // characters after the white space is collapsed.
        String source = !TextUtils.isEmpty(text) ? text : (html == null ? "" : stripHtml(html));
        String snippet = SPACES.matcher(source).replaceAll(" ").trim();
        return snippet.length() <= SNIPPET_LENGTH ? snippet : snippet.substring(0, SNIPPET_LENGTH);
    }

    /**
     * Inline attachments (with a content id) that the HTML body doesn't show (no "cid:" reference)
     * become normal attachments: their content id is dropped, and when save is set the stored
     * attachment rows are updated too.
     */
    public void processInlineToNormalAttachmentIfNeed(MessageEntity message, boolean save) {
        List<AttachmentEntity> attachments = message.getAttachments();
        if (attachments == null) {
            return;
        }
        // The body and the content id are both lower-cased, so "cid:" references match regardless
        // of case. A null body counts as showing no inline part.
        String html = message.getHtml() == null ? "" : message.getHtml().toLowerCase(Locale.ROOT);
        for (AttachmentEntity attachment : attachments) {
            String contentId = attachment.getContentId();
            if (TextUtils.isEmpty(contentId) || html.contains("cid:" + contentId.toLowerCase(Locale.ROOT))) {
                continue;
            }
            attachment.setContentId(null);
            // Only attachments that already have a row are saved. Unsaved ones are changed in
            // memory only.
            if (save && attachment.getId() > 0) {
                mAttachments.save(attachment);
            }
        }
    }

    /**
     * The messages of the mailbox whose attachments are to be fetched through EWS: those with an
     * attachment whose content is not stored on the device yet.
     */
    public synchronized List<FetchRequest> getEwsFetchRequests(long mailboxKey) {
        List<FetchRequest> requests = new ArrayList<>();
        // One request is made per message, at the first attachment not on the device. Messages
        // without a server id are never listed.
        for (MessageEntity row : mailboxMessages(mailboxKey)) {
            for (AttachmentEntity attachment : mAttachments.getMessageAttachments(row.getId())) {
                if (!isStored(attachment)) {
                    requests.add(new FetchRequest(row.getId(), row.getServerId(), mailboxKey,
                            FetchRequest.Method.EWS));
                    break;
                }
            }
        }
        return requests;
    }

    /** The messages of the mailbox whose body is not loaded yet, to be fetched as MIME. */
    public synchronized List<FetchRequest> getMIMEFetchRequests(long mailboxKey) {
        List<FetchRequest> requests = new ArrayList<>();
        for (MessageEntity row : mailboxMessages(mailboxKey)) {
            // A body counts as loaded when either body is non-null, even an empty string.
            if (row.getText() == null && row.getHtml() == null) {
                requests.add(new FetchRequest(row.getId(), row.getServerId(), mailboxKey,
                        FetchRequest.Method.MIME));
            }
        }
        return requests;
    }

    /**
     * Builds the mail that answers a meeting (an unsaved message of the account to the
     * organizer): a text saying the answer, when and where, and the comment, with lines ended by
     * CRLF; and, when attachICalendar is set, an iCalendar REPLY (invite.ics, stored under the
     * context's files) that carries the answer for the organizer's calendar.
     *
     * @param flag 64 accepted, 128 declined, 256 tentative
     * @return the message, or null when the iCalendar part can't be stored
     */
    public MessageEntity createMessageForEntity(ICalEventEntity event, int flag, boolean attachICalendar,
            String uid, AccountEntity account, String comment) {
        final String answer;
        final String partStat;
        switch (flag) {
            case FLAG_MEETING_ACCEPT:
                answer = "Accepted";
                partStat = "ACCEPTED";
                break;
            case FLAG_MEETING_DECLINE:
                answer = "Declined";
                partStat = "DECLINED";
                break;
            case FLAG_MEETING_TENTATIVE:
                answer = "Tentative";
                partStat = "TENTATIVE";
                break;
            default:
                throw new IllegalArgumentException("not a meeting response flag: " + flag);
        }
        String title = event.getTitle() == null ? "" : event.getTitle();
        String organizer = event.getOrganizer();
        String attendee = account.getEmailAddress();
        for (ICalAttendeeEntity person : event.getAttendees()) {
            // An attendee with relationship 2 gives the organizer only when the event has none,
            // and the first such attendee wins. The last attendee with relationship 1 replaces the
            // account's address as the attendee.
            if (person.getRelationShip() == 2 && organizer == null) {
                organizer = person.getEmailAddress();
            } else if (person.getRelationShip() == 1) {
                attendee = person.getEmailAddress();
            }
        }

        // Dates use the device's default locale and time zone.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        StringBuilder text = new StringBuilder();
        text.append(answer).append(": ").append(title).append("\r\n\r\n");
        // A time of 0 means it is not set, so the When line (and below, DTSTART or DTEND) is left
        // out.
        if (event.getDtstart() != 0) {
            text.append("When: ").append(format.format(new Date(event.getDtstart())));
            if (event.getDtend() != 0) {
                text.append(" - ").append(format.format(new Date(event.getDtend())));
            }
            text.append("\r\n");
        }
        if (!TextUtils.isEmpty(event.getLocation())) {
            text.append("Where: ").append(event.getLocation()).append("\r\n");
        }
        if (!TextUtils.isEmpty(comment)) {
            // CRLF is first turned into LF, so existing CRLF pairs don't become CR CR LF. For
            // example, "a\r\nb\nc" gives "a\r\nb\r\nc". A lone CR is left as it is.
            text.append("\r\n").append(comment.replace("\r\n", "\n").replace("\n", "\r\n")).append("\r\n");
        }

        MessageEntity message = createEmptyMessage();
        message.setAccountKey(account.getId());
        message.setTo(organizer);
        message.setText(text.toString());
        if (attachICalendar) {
            StringBuilder ics = new StringBuilder();
            ics.append("BEGIN:VCALENDAR\r\nMETHOD:REPLY\r\nPRODID:-//Brivirix//HD3 ActiveSync//EN\r\n")
                    .append("VERSION:2.0\r\nBEGIN:VEVENT\r\n");
            appendProperty(ics, "UID", uid);
            // The event's own DTSTAMP string is used as it is, and the current time only when it
            // is empty.
            appendProperty(ics, "DTSTAMP", !TextUtils.isEmpty(event.getDtstampStr()) ? event.getDtstampStr()
                    : ICAL_UTC.format(Instant.now()));
            appendProperty(ics, "DTSTART", event.getDtstart() == 0 ? null : ICAL_UTC.format(Instant.ofEpochMilli(event.getDtstart())));
            appendProperty(ics, "DTEND", event.getDtend() == 0 ? null : ICAL_UTC.format(Instant.ofEpochMilli(event.getDtend())));
            if (event.getOriginalDtStart() != 0) {
                appendProperty(ics, "X-MS-OLK-ORIGINALSTART", ICAL_UTC.format(Instant.ofEpochMilli(event.getOriginalDtStart())));
            }
            if (event.getOriginalDtEnd() != 0) {
                appendProperty(ics, "X-MS-OLK-ORIGINALEND", ICAL_UTC.format(Instant.ofEpochMilli(event.getOriginalDtEnd())));
            }
            // Only the summary and location are escaped as iCalendar text.
            appendProperty(ics, "SUMMARY", escapeText(answer + ": " + title));
            appendProperty(ics, "LOCATION", event.getLocation() == null ? null : escapeText(event.getLocation()));
            appendProperty(ics, "ORGANIZER", organizer == null ? null : "mailto:" + organizer);
            appendProperty(ics, "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=" + partStat + ";RSVP=FALSE",
                    attendee == null ? null : "mailto:" + attendee);
            ics.append("END:VEVENT\r\nEND:VCALENDAR\r\n");

            // If the file can't be written, the whole response is null, not a mail without its
            // iCalendar part.
            AttachmentEntity part = storeCalendarPart(account.getId(), ics.toString());
            if (part == null) {
                return null;
            }
            List<AttachmentEntity> attachments = new ArrayList<>();
            attachments.add(part);
            message.setAttachments(attachments);
        }
        return message;
    }

    /** The iCalendar text as a stored attachment file (location: its path), or null. */
    private AttachmentEntity storeCalendarPart(long accountId, String ics) {
        byte[] bytes = ics.getBytes(StandardCharsets.UTF_8);
        try {
            File dir = new File(mContext.getFilesDir(), "attachments" + File.separator + accountId);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            // The temporary name is unique in the account's directory, so responses don't
            // overwrite each other, while the file name shown is always invite.ics.
            File file = File.createTempFile("invite", ".ics", dir);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            AttachmentEntity part = mAttachments.createEmptyAttachment();
            part.setAccountKey(accountId);
            part.setFileName("invite.ics");
            part.setMimeType("text/calendar; method=REPLY");
            // The size is the number of UTF-8 bytes written, not the number of characters.
            part.setSize(bytes.length);
            part.setLocation(file.getAbsolutePath());
            return part;
        } catch (IOException e) {
            LogTimber.tag(TAG, accountId).e("can't store the meeting response: %s", e.toString());
            return null;
        }
    }

    private static void appendProperty(StringBuilder ics, String name, String value) {
        if (value == null) {
            return;
        }
        // RFC 5545 3.1: lines longer than 75 octets are folded (CRLF and a space)
        String line = name + ":" + value;
        // Each piece is 75 characters, and each continuation starts with the space. A
        // 160-character line is written as 75, then space and 75, then space and 10.
        while (line.length() > 75) {
            ics.append(line, 0, 75).append("\r\n ");
            line = line.substring(75);
        }
        ics.append(line).append("\r\n");
    }

    private static String escapeText(String text) {
        // Backslashes are escaped first so the escapes added after them aren't doubled. CRLF is
        // replaced before LF, so one line break gives one "\n".
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n");
    }

    /**
     * The values of the first VEVENT of an iCalendar text, under the keys of the packed meeting
     * data; empty when there is no VEVENT.
     */
    private static Map<String, String> readEvent(String iCalendar) {
        Map<String, String> values = new LinkedHashMap<>();
        if (iCalendar == null) {
            return values;
        }
        // RFC 5545 3.1: a line that starts with a space or a tab continues the one before
        String[] lines = iCalendar.replace("\r\n", "\n").replaceAll("\n[ \t]", "").split("\n");
        boolean inEvent = false;
        int depth = 0;
        for (String line : lines) {
            // The name ends at the first colon, so colons later in the value are kept in it. Lines
            // with no name before a colon are skipped.
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String[] nameAndParams = line.substring(0, colon).split(";");
            String name = nameAndParams[0].toUpperCase(Locale.ROOT);
            String value = line.substring(colon + 1);
            // A BEGIN inside the event opens a nested component (such as VALARM), and its
            // properties are skipped until the matching END. A BEGIN of any other component
            // outside the event is ignored, so a VTIMEZONE's DTSTART is never taken.
            if (name.equals("BEGIN")) {
                if (inEvent) {
                    depth++;
                } else if (value.equalsIgnoreCase("VEVENT")) {
                    inEvent = true;
                }
                continue;
            }
            // The END at depth 0 closes the first VEVENT, and any later VEVENT is not read. An END
            // outside the event falls through to the skip below.
            if (name.equals("END") && inEvent) {
                if (depth == 0) {
                    break;
                }
                depth--;
                continue;
            }
            // Later lines with the same name overwrite earlier values within the event.
            if (!inEvent || depth > 0) {
                continue;
            }
            switch (name) {
                case "UID":
                    values.put("UID", value);
                    break;
                case "DTSTAMP":
                case "DTSTART":
                case "DTEND":
                    values.put(name, toUtc(value, nameAndParams));
                    break;
                case "SUMMARY":
                    values.put("TITLE", unescapeText(value));
                    break;
                case "LOCATION":
                    values.put("LOC", unescapeText(value));
                    break;
                case "ORGANIZER":
                    values.put("ORGMAIL", value.regionMatches(true, 0, "mailto:", 0, 7) ? value.substring(7) : value);
                    break;
                default:
                    break;
            }
        }
        // Without a BEGIN:VEVENT nothing is returned. An event that is never closed keeps the
        // values read so far.
        if (!inEvent) {
            values.clear();
        }
        return values;
    }

    /** A date-time in the compact UTC form when it is given in a known time zone (TZID). */
    private static String toUtc(String value, String[] params) {
        // Values already in UTC (ending in Z) are kept, and so is anything that is not 15
        // characters long, such as an 8-digit date-only value. A local time without TZID also
        // stays as it is.
        if (value.endsWith("Z") || value.endsWith("z") || value.length() != 15) {
            return value;
        }
        for (String param : params) {
            if (param.regionMatches(true, 0, "TZID=", 0, 5)) {
                try {
                    // Quotes around the zone name are dropped. A name ZoneId doesn't know, or a
                    // value that doesn't parse, throws a RuntimeException, which is logged, and
                    // the value is kept. For example, 10:00 in a zone at UTC+1 becomes 09:00 with
                    // a Z.
                    ZoneId zone = ZoneId.of(param.substring(5).replace("\"", ""));
                    return ICAL_UTC.format(LocalDateTime.parse(value, ICAL_LOCAL).atZone(zone).toInstant());
                } catch (RuntimeException e) {
                    LogTimber.tag(TAG).w("unknown time zone %s", param);
                }
            }
        }
        return value;
    }

    private static String unescapeText(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash before n or N becomes a line break, and before any other character it is
            // dropped, so "\;" gives ";" and "\\" gives "\". A trailing lone backslash is kept.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String stripHtml(String html) {
        // Style, script and head blocks and comments are removed first so their contents don't
        // survive the tag removal. Tags become spaces so the words on either side don't join.
        String text = HTML_TAG.matcher(HTML_DROPPED.matcher(html).replaceAll(" ")).replaceAll(" ");
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static boolean isStored(AttachmentEntity attachment) {
        String location = attachment.getLocation();
        // Only an absolute path to an existing file counts as stored. A relative location or a
        // missing file means the attachment still has to be fetched.
        return location != null && location.startsWith(File.separator) && new File(location).isFile();
    }

    private static void putIfSet(Map<String, Object> columns, String name, Object value) {
        if (value != null) {
            columns.put(name, value);
        }
    }

    /**
     * This creates the map of a message on first use. Callers check that the row exists first, so
     * no map is left without a row.
     */
    private Map<String, Object> columns(long messageId) {
        Map<String, Object> columns = mColumns.get(messageId);
        if (columns == null) {
            columns = new HashMap<>();
            mColumns.put(messageId, columns);
        }
        return columns;
    }

    /** The stored messages of the mailbox that have a server id. */
    private List<MessageEntity> mailboxMessages(long mailboxKey) {
        List<MessageEntity> messages = new ArrayList<>();
        for (MessageEntity row : mRows.values()) {
            if (row.getMailboxKey() == mailboxKey && !TextUtils.isEmpty(row.getServerId())) {
                messages.add(row);
            }
        }
        return messages;
    }

    private List<Long> findIds(long accountId, long mailboxId) {
        List<Long> ids = new ArrayList<>();
        for (MessageEntity row : mRows.values()) {
            if (row.getAccountKey() == accountId && row.getMailboxKey() == mailboxId) {
                ids.add(row.getId());
            }
        }
        return ids;
    }

    /** The message of that server id in the mailbox (and from that source mailbox unless -1). */
    private long findId(long mailboxId, long sourceMailboxId, String serverId) {
        if (serverId == null) {
            return -1;
        }
        for (MessageEntity row : mRows.values()) {
            if (row.getMailboxKey() == mailboxId && serverId.equals(row.getServerId())
                    && (sourceMailboxId == -1 || row.getSourceMailboxKey() == sourceMailboxId)) {
                return row.getId();
            }
        }
        return -1;
    }

    /** The ids of the account's messages in the mailbox, in the order they were stored. */
    public synchronized List<Long> getMessageIds(long accountId, long mailboxId) {
        return findIds(accountId, mailboxId);
    }

    /** The subject of the message (the one updateEmailFetchItem stored), or null. */
    public synchronized String getSubject(long messageId) {
        Map<String, Object> columns = mColumns.get(messageId);
        Object subject = columns == null ? null : columns.get("SUBJECT");
        return subject == null ? null : subject.toString();
    }

    /**
     * Makes the outgoing message a reply to (forward false) or a forward of the stored message
     * sourceMessageId, which the server then adds to it (SmartReply, SmartForward).
     */
    public synchronized void setSendSource(long messageId, long sourceMessageId, boolean forward) {
        if (mRows.containsKey(messageId)) {
            columns(messageId).put("SEND_SOURCE", new Pair<>(sourceMessageId, forward));
        }
    }

    /**
     * What the outgoing message answers: the id of the source message and whether it is a
     * forward (else a reply); null for a new message.
     */
    @SuppressWarnings("unchecked")
    public synchronized Pair<Long, Boolean> getSendSource(long messageId) {
        Map<String, Object> columns = mColumns.get(messageId);
        return columns == null ? null : (Pair<Long, Boolean>) columns.get("SEND_SOURCE");
    }

    /** Holds the outgoing message back until that time (milliseconds); 0 sends it when due. */
    public synchronized void setSendTime(long messageId, long time) {
        if (mRows.containsKey(messageId)) {
            columns(messageId).put("SEND_TIME", time);
        }
    }

    /** The time the outgoing message is held back until, 0 for none. */
    public synchronized long getSendTime(long messageId) {
        Map<String, Object> columns = mColumns.get(messageId);
        Object time = columns == null ? null : columns.get("SEND_TIME");
        return time == null ? 0L : (Long) time;
    }

    /** Records the status of the failed sending of the outgoing message; 0 clears it. */
    public synchronized void setSendStatus(long messageId, int status) {
        if (!mRows.containsKey(messageId)) {
            return;
        }
        // Removing the column makes getSendStatus return 0 again.
        if (status == 0) {
            columns(messageId).remove("SEND_STATUS");
        } else {
            columns(messageId).put("SEND_STATUS", status);
        }
    }

    /** The status of the failed sending of the outgoing message, 0 when none failed. */
    public synchronized int getSendStatus(long messageId) {
        Map<String, Object> columns = mColumns.get(messageId);
        Object status = columns == null ? null : columns.get("SEND_STATUS");
        return status == null ? 0 : (Integer) status;
    }

    /**
     * Files the message in mailbox toMailboxId after the user moved it there out of
     * fromMailboxId; the server is told by the next move upsync (MoveItems). Until then the
     * mailbox the server has the message in is kept (the first one it left, when it is moved
     * again); moving it back there ends the pending move.
     *
     * @return the mailbox the server has the message in while its move is pending, or -1 when no
     *         move is pending (no such message, or moved back)
     */
    public synchronized long moveMessage(long messageId, long fromMailboxId, long toMailboxId) {
        MessageEntity row = mRows.get(messageId);
        if (row == null) {
            return -1L;
        }
        Map<String, Object> columns = columns(messageId);
        Object pending = columns.get("MOVED_FROM");
        // Once a move is pending, the mailbox the server knows is kept and fromMailboxId is
        // ignored. For example, moving A to B returns A, then moving B to C still returns A, and
        // moving C back to A returns -1 and clears the pending move.
        long serverMailboxId = pending == null ? fromMailboxId : (Long) pending;
        // The row is refiled before the comparison, so a move back to the server's mailbox still
        // updates the row.
        row.setMailboxKey(toMailboxId);
        if (serverMailboxId == toMailboxId) {
            columns.remove("MOVED_FROM");
            return -1L;
        }
        columns.put("MOVED_FROM", serverMailboxId);
        return serverMailboxId;
    }

    /**
     * The account's messages moved on the device whose move the server has not been told of,
     * each with the mailbox the server has it in.
     */
    public synchronized List<Pair<MessageEntity, Long>> getPendingMoves(long accountId) {
        List<Pair<MessageEntity, Long>> moves = new ArrayList<>();
        for (MessageEntity row : mRows.values()) {
            Map<String, Object> columns = mColumns.get(row.getId());
            Object pending = columns == null ? null : columns.get("MOVED_FROM");
            if (pending != null && row.getAccountKey() == accountId) {
                // The rows are copies, so the caller can't refile a message without finishMove.
                moves.add(new Pair<>(Rows.copyOf(row), (Long) pending));
            }
        }
        return moves;
    }

    /**
     * Ends the pending move of the message: the server moved it (it stays where it is), or
     * refused (it goes back to the mailbox the server has it in).
     */
    public synchronized void finishMove(long messageId, boolean moved) {
        MessageEntity row = mRows.get(messageId);
        Map<String, Object> columns = mColumns.get(messageId);
        // The pending move is cleared whatever the outcome. Only a refused move puts the row back
        // in the mailbox the server has.
        Object pending = columns == null ? null : columns.remove("MOVED_FROM");
        if (row != null && pending != null && !moved) {
            row.setMailboxKey((Long) pending);
        }
    }
}
