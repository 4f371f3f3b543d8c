package com.brivirix.hd3.domain.manager;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.model.MessageBody;
import com.brivirix.hd3.domain.model.fulllupdater.UpdaterConfigure;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.MimeTable;
import com.brivirix.hd3.domain.utils.RFC2047;
import com.brivirix.hd3.domain.utils.mime.MimeHeader;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores a fully downloaded message of one account from its MIME: reads the text and HTML
 * bodies; with UpdaterConfigure.replaceMeeting, replaces the stored meeting data with the MIME's
 * iCalendar part; with UpdaterConfigure.multiple, takes the attachments out of the MIME and
 * stores them (their rows, and their content through FileManager.saveAttachment), kept
 * encrypted (flag 0x2000) with useInAppEncryption. The attachments of a rights-protected
 * (IRM) message stay in it.
 */
public class FullMessageUpdater implements IFullMessageUpdater {

    private static final String TAG = "FullMessageUpdater";
    private static final int FLAG_IN_APP_ENCRYPTED = 0x2000;
    private static final int MAX_DEPTH = 20;

    private final long mAccountKey;
    private final UpdaterConfigure mConfigure;
    private final FileManager mFileManager;
    private final MessageRepository mMessageRepository;
    private final AttachmentRepository mAttachmentRepository;

    public FullMessageUpdater(long accountKey, UpdaterConfigure configure, FileManager fileManager,
                              MessageRepository messageRepository, AttachmentRepository attachmentRepository) {
        mAccountKey = accountKey;
        mConfigure = configure;
        mFileManager = fileManager;
        mMessageRepository = messageRepository;
        mAttachmentRepository = attachmentRepository;
    }

    @Override
    public MessageBody update(long messageId, InputStream mime, boolean secureMsg) {
        Part root;
        try {
            // The whole MIME is held in one array. Every Part keeps offsets into it, not copies.
            byte[] data = IOUtils.toByteArray(mime);
            root = Part.parse(data, 0, data.length, 0);
        } catch (IOException e) {
            LogTimber.tag(TAG, mAccountKey).w("could not read the MIME of message %d: %s", messageId, e);
            return new MessageBody(null, null);
        }

        Part[] found = new Part[3]; // text, HTML, calendar
        List<Part> attachments = new ArrayList<>();
        collect(root, found, attachments);

        // The meeting data is replaced only when the MIME has a calendar part. The stored meeting
        // info is passed along with the new text.
        if (mConfigure.getReplaceMeeting() && found[2] != null) {
            String meetingInfo = mMessageRepository.getMeetingInfo(messageId);
            mMessageRepository.updateMeetingInfo(messageId, meetingInfo, found[2].text());
        }
        // The bodies of a secure (IRM) message are still returned; only its attachments are not
        // stored.
        if (mConfigure.getMultiple() && !secureMsg && !attachments.isEmpty()) {
            storeAttachments(messageId, attachments);
        }
        LogTimber.tag(TAG, mAccountKey).d("message %d: text %b, html %b, calendar %b, %d attachments",
                messageId, found[0] != null, found[1] != null, found[2] != null, attachments.size());
        return new MessageBody(found[0] == null ? null : found[0].text(), found[1] == null ? null : found[1].text());
    }

    /**
     * Depth first: the first text/plain and text/html parts that are no attachment are the
     * bodies, the first iCalendar part is the meeting; named parts, parts marked attachment and
     * parts that are not text are attachments.
     */
    private static void collect(Part part, Part[] found, List<Part> attachments) {
        // A container's own headers are never classified. A multipart with no usable boundary, or
        // nested past MAX_DEPTH, has no parts and lands here as a leaf; its "multipart/..." type
        // is not text/, so it becomes an attachment.
        if (!part.mParts.isEmpty()) {
            for (Part child : part.mParts) {
                collect(child, found, attachments);
            }
            return;
        }
        String type = part.contentType();
        String name = part.fileName();
        boolean attachment = "attachment".equals(part.mainValue("content-disposition"));
        boolean calendar = type.equals("text/calendar") || type.equals("application/ics")
                || (name != null && name.toLowerCase(Locale.ROOT).endsWith(".ics"));
        // Being the calendar doesn't exclude the other roles: a named ".ics" part is also an
        // attachment.
        if (calendar && found[2] == null) {
            found[2] = part;
        }
        if (!attachment && name == null && type.equals("text/plain") && found[0] == null) {
            found[0] = part;
        } else if (!attachment && name == null && type.equals("text/html") && found[1] == null) {
            found[1] = part;
        } else if (attachment || name != null || !type.startsWith("text/")) {
            attachments.add(part);
        }
    }

    /**
     * Stores each attachment: its row (the message's row of the same content id, else of the same
     * file name, else a new one) with its size, and its content.
     */
    private void storeAttachments(long messageId, List<Part> parts) {
        // rows may be null; find then returns null and every attachment gets a new row.
        AttachmentEntity[] rows = mAttachmentRepository.getAttachmentWithMessageId(messageId);
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);
            // a part without a name is stored as attachmentN
            String name = part.fileName() != null ? part.fileName() : "attachment" + (i + 1);
            // A part with a content id is matched only by that id, never by its name.
            AttachmentEntity row = find(rows, part.contentId(), name);
            if (row == null) {
                row = mAttachmentRepository.createEmptyAttachment();
                row.setAccountKey(mAccountKey);
                row.setMessageKey(messageId);
                row.setFileName(name);
                row.setMimeType(MimeTable.getMimeType(part.contentType(), name));
                row.setContentId(part.contentId());
            }
            byte[] content = part.body();
            // The decoded length. saveAttachment sets it again from the bytes it writes.
            row.setSize(content.length);
            if (mConfigure.getUseInAppEncryption()) {
                // The flag is ORed in and existing flags are kept. Nothing here clears it.
                row.setFlags(row.getFlags() | FLAG_IN_APP_ENCRYPTED);
            }
            // saved first so that a new row has its id when the content is stored
            mAttachmentRepository.save(row);
            try {
                mFileManager.saveAttachment(new ByteArrayInputStream(content), row);
                // Saved again to record the location and size that saveAttachment set.
                mAttachmentRepository.save(row);
            } catch (Exception e) {
                LogTimber.tag(TAG, mAccountKey).w("could not store attachment %s of message %d: %s",
                        name, messageId, e);
            }
        }
    }

    /** The row of an attachment: the one of its content id when it has one, else of its name. */
    private static AttachmentEntity find(AttachmentEntity[] rows, String contentId, String name) {
        if (rows == null) {
            return null;
        }
        for (AttachmentEntity row : rows) {
            if (contentId != null ? contentId.equals(row.getContentId()) : name.equals(row.getFileName())) {
                return row;
            }
        }
        return null;
    }

    /** One entity of a MIME message: its header fields, its body as written and its parts. */
    private static final class Part {
        /** lower-case field name -> unfolded value, first field of each name */
        private final Map<String, String> mFields = new HashMap<>();
        /**
         * The whole message. mBodyStart and mBodyEnd index into it, and every descendant shares
         * it.
         */
        private final byte[] mData;
        private final int mBodyStart;
        private final int mBodyEnd;
        private final List<Part> mParts = new ArrayList<>();

        private Part(byte[] data, int bodyStart, int bodyEnd) {
            mData = data;
            mBodyStart = bodyStart;
            mBodyEnd = bodyEnd;
        }

        static Part parse(byte[] data, int start, int end, int depth) throws IOException {
            ByteArrayInputStream in = new ByteArrayInputStream(data, start, end - start);
            MimeHeader header = MimeHeader.read(in);
            // After the header is read, available() counts the bytes left up to end, so this is
            // where reading stopped. For a part spanning 0..100 with 70 bytes left, the body
            // starts at 30.
            Part part = new Part(data, end - in.available(), end);
            // Continuation lines (CRLF followed by a space or tab) are joined before splitting, so
            // a folded Content-Type keeps its boundary parameter.
            for (String field : header.writeToString().replaceAll("\r\n(?=[ \t])", "").split("\r\n")) {
                int colon = field.indexOf(':');
                if (colon > 0) {
                    String name = field.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    // Only the first field of each name is kept; later duplicates are ignored.
                    if (!part.mFields.containsKey(name)) {
                        part.mFields.put(name, field.substring(colon + 1).trim());
                    }
                }
            }
            String boundary = part.parameter("content-type", "boundary");
            // Nesting stops at MAX_DEPTH (20). Deeper multiparts stay unsplit, which bounds
            // recursion on deeply nested input. An empty boundary also leaves the part unsplit.
            if (part.contentType().startsWith("multipart/") && !TextUtils.isEmpty(boundary) && depth < MAX_DEPTH) {
                // ISO-8859-1 maps each character to one byte, matching the raw data byte for byte.
                part.parseParts(("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), depth);
            }
            return part;
        }

        /** Splits the body at the boundary lines (RFC 2046 5.1.1); a part left open runs to the end. */
        private void parseParts(byte[] delimiter, int depth) throws IOException {
            // -1 until the first delimiter, so a preamble before it never becomes a part.
            int partStart = -1;
            for (int pos = mBodyStart; pos < mBodyEnd; ) {
                int lineEnd = pos;
                while (lineEnd < mBodyEnd && mData[lineEnd] != '\n') {
                    lineEnd++;
                }
                // A line counts as a delimiter when it begins with the delimiter bytes. Whatever
                // follows on that line is not checked.
                if (lineEnd - pos >= delimiter.length
                        && Arrays.equals(Arrays.copyOfRange(mData, pos, pos + delimiter.length), delimiter)) {
                    int rest = pos + delimiter.length;
                    // "--" right after the delimiter marks the close. Any epilogue after it is
                    // ignored.
                    boolean close = rest + 1 < lineEnd && mData[rest] == '-' && mData[rest + 1] == '-';
                    if (partStart >= 0) {
                        int partEnd = pos;
                        // The line break before a delimiter belongs to the delimiter, so LF or
                        // CRLF is trimmed from the part's end.
                        if (partEnd > partStart && mData[partEnd - 1] == '\n') {
                            partEnd--;
                        }
                        if (partEnd > partStart && mData[partEnd - 1] == '\r') {
                            partEnd--;
                        }
                        mParts.add(parse(mData, partStart, partEnd, depth + 1));
                    }
                    if (close) {
                        return;
                    }
                    // min keeps the start within the body when the delimiter line has no newline.
                    partStart = Math.min(lineEnd + 1, mBodyEnd);
                }
                pos = lineEnd + 1;
            }
            // Without a closing delimiter, the last part runs to the end. An empty tail adds no
            // part.
            if (partStart >= 0 && partStart < mBodyEnd) {
                mParts.add(parse(mData, partStart, mBodyEnd, depth + 1));
            }
        }

        /** The value up to its first parameter, lower case; or null. */
        String mainValue(String field) {
            String value = mFields.get(field);
            if (value == null) {
                return null;
            }
            int semicolon = value.indexOf(';');
            return (semicolon >= 0 ? value.substring(0, semicolon) : value).trim().toLowerCase(Locale.ROOT);
        }

        /** A parameter of a field, unquoted; or null. */
        String parameter(String field, String parameter) {
            String value = mFields.get(field);
            if (value == null) {
                return null;
            }
            // The name must follow the start of the value or a ';', so "name" never matches inside
            // "filename=". A quoted value may hold ';' and backslash escapes: boundary="a;b" gives
            // a;b. An unquoted value ends at ';' or whitespace.
            Matcher m = Pattern.compile("(?:^|;)\\s*" + Pattern.quote(parameter) + "\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;\\s]*)",
                    Pattern.CASE_INSENSITIVE).matcher(value);
            if (!m.find()) {
                return null;
            }
            // Group 2 is set only for a quoted value, and its escapes are undone (\" becomes ").
            return m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(1);
        }

        /** The lower-case type/subtype, text/plain when missing. */
        String contentType() {
            String type = mainValue("content-type");
            // A missing Content-Type means text/plain, as in RFC 2045.
            return TextUtils.isEmpty(type) ? "text/plain" : type;
        }

        String fileName() {
            // The Content-Disposition filename takes precedence over the Content-Type name.
            String name = parameter("content-disposition", "filename");
            if (name == null) {
                name = parameter("content-type", "name");
            }
            return TextUtils.isEmpty(name) ? null : RFC2047.decodeText(name, false);
        }

        /** The Content-ID without its angle brackets, or null. */
        String contentId() {
            String id = mFields.get("content-id");
            // Every angle bracket is removed: "<img1@x>" gives "img1@x".
            return TextUtils.isEmpty(id) ? null : id.replace("<", "").replace(">", "").trim();
        }

        /** The body with its Content-Transfer-Encoding undone. */
        byte[] body() {
            byte[] raw = Arrays.copyOfRange(mData, mBodyStart, mBodyEnd);
            String encoding = mainValue("content-transfer-encoding");
            // mainValue lowercases the encoding, so "BASE64" matches too. 7bit, 8bit, binary and
            // any other value are returned as written.
            if ("base64".equals(encoding)) {
                try {
                    // The MIME decoder skips line breaks and other characters outside the base64
                    // alphabet.
                    return Base64.getMimeDecoder().decode(raw);
                } catch (IllegalArgumentException e) {
                    LogTimber.tag(TAG).w("bad base64 body: %s", e.getMessage());
                    // Malformed base64 gives empty content rather than an exception.
                    return new byte[0];
                }
            } else if ("quoted-printable".equals(encoding)) {
                return decodeQuotedPrintable(raw);
            }
            return raw;
        }

        /** The body as text in the charset of its Content-Type, UTF-8 when missing or unknown. */
        String text() {
            Charset charset = StandardCharsets.UTF_8;
            String name = parameter("content-type", "charset");
            if (name != null) {
                try {
                    // Both exceptions forName throws, illegal name and unsupported charset, are
                    // IllegalArgumentException subclasses.
                    charset = Charset.forName(name.trim());
                } catch (IllegalArgumentException e) {
                    // unknown charsets are read as UTF-8
                }
            }
            return new String(body(), charset);
        }

        private static byte[] decodeQuotedPrintable(byte[] raw) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
            for (int i = 0; i < raw.length; i++) {
                // Bytes are sign-extended here, but write keeps the low 8 bits, so bytes 0x80 and
                // up pass through unchanged.
                int c = raw[i];
                if (c == '=') {
                    int j = i + 1;
                    // '=' followed by optional spaces or tabs and a line end is a soft line break:
                    // it is dropped and the lines are joined.
                    while (j < raw.length && (raw[j] == ' ' || raw[j] == '\t')) {
                        j++;
                    }
                    if (j < raw.length && raw[j] == '\n') {
                        i = j;
                        continue;
                    } else if (j + 1 < raw.length && raw[j] == '\r' && raw[j + 1] == '\n') {
                        i = j + 1;
                        continue;
                    } else if (i + 2 < raw.length && Character.digit(raw[i + 1], 16) >= 0
                            && Character.digit(raw[i + 2], 16) >= 0) {
                        out.write(Character.digit(raw[i + 1], 16) * 16 + Character.digit(raw[i + 2], 16));
                        i += 2;
                        continue;
                    }
                }
                // An '=' followed by neither a line end nor two hex digits is kept as it is.
                out.write(c);
            }
            return out.toByteArray();
        }
    }
}
