package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.meeting.MeetingResponseParser;
import com.brivirix.hd3.domain.model.BodyData;
import com.brivirix.hd3.domain.model.MessageBody;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
import com.brivirix.hd3.domain.utils.mime.MimeHeader;
import com.brivirix.hd3.domain.utils.mime.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeTypeFormatException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the MIME messages (RFC 822 .eml data) that the MIME fetches bring: the text and HTML
 * bodies of a message, the iCalendar part of a meeting mail, and the top header of a message.
 */
public class EmlManager {

    private static final String TAG = "EmlManager";

    private final FileManager mFileManager;

    public EmlManager(FileManager fileManager) {
        mFileManager = fileManager;
    }

    /**
     * Rebuilds the body of a message from its fetched .eml file: the first text/plain and the
     * first text/html part that are not attachments (either may be null).
     */
    public MessageBody emlRebuildParser(IFile file, long accountId, long itemId)
            throws IOException, MimeParserException, MimeTypeFormatException {
        // closeQuietly in the finally keeps an error on close from hiding the parse exception the
        // caller gets.
        InputStream in = file.newBufferedInputStream();
        try {
            MessageBody body = toMessageBody(MimeMessage.parse(in));
            LogTimber.tag(TAG, accountId).d("rebuilt the body of message %d from %d bytes", itemId, file.length());
            return body;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * The iCalendar text of a fetched meeting mail: its first text/calendar (or application/ics,
     * or *.ics) part, decoded; null when it has none. The data is either the path of the fetched
     * MIME file, which is deleted after reading when it is a temporary file of the cache dir, or
     * the MIME text itself.
     */
    public String icalParser(String data, long accountId, long itemId)
            throws IOException, MimeParserException, MimeTypeFormatException {
        // Data of 4096 characters or more is never tried as a path. Shorter data counts as a path
        // only when it names an existing regular file; any other short data is parsed as MIME
        // text.
        File file = data.length() < 4096 ? new File(data) : null;
        boolean fromFile = file != null && file.isFile();
        InputStream in = fromFile ? new BufferedInputStream(new FileInputStream(file))
                : new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
        try {
            MimeMessage calendar = findCalendar(MimeMessage.parse(in));
            LogTimber.tag(TAG, accountId).d("message %d %s calendar data", itemId, calendar == null ? "has no" : "has");
            return calendar == null ? null : calendar.getText();
        } finally {
            IOUtils.closeQuietly(in);
            // The trailing separator limits deletion to files inside the cache dir, so a sibling
            // such as ".../cache2" doesn't match. A file from anywhere else is left in place.
            if (fromFile && file.getAbsolutePath().startsWith(mFileManager.getCacheDir().getAbsolutePath() + File.separator)) {
                file.delete();
            }
        }
    }

    /** The top header of a message; null when the stream holds no header field or can't be read. */
    public MimeHeader getMessageHeader(BufferedInputStream in) {
        try {
            MimeHeader header = MimeHeader.read(in);
            // An empty header gives null, so callers test only for null.
            return header.isEmpty() ? null : header;
        } catch (IOException e) {
            LogTimber.tag(TAG).w("could not read a message header: %s", e);
            return null;
        }
    }

    /**
     * Reads the text and HTML bodies of a MIME body that an ItemOperations fetch returned. A body
     * that can't be read as MIME gives an empty MessageBody. Attachments and meeting data of the
     * MIME are not taken from here.
     */
    public MessageBody emlParser(long accountId, long messageId, String serverType, boolean saveLoadMore,
                                 MeetingResponseParser parser, BodyData mimeDatas, boolean disallowAttachmentDownload) {
        // A missing BodyData or stream gives the same empty body as a failed parse, never an
        // exception.
        InputStream in = mimeDatas == null ? null : mimeDatas.getBodyStream();
        if (in == null) {
            return new MessageBody(null, null);
        }
        try {
            return toMessageBody(MimeMessage.parse(in));
        } catch (IOException | MimeParserException | MimeTypeFormatException e) {
            LogTimber.tag(TAG, accountId).w("could not read the MIME body of message %d: %s", messageId, e);
            return new MessageBody(null, null);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static MessageBody toMessageBody(MimeMessage message) {
        MimeMessage[] bodies = new MimeMessage[2];
        findBodies(message, bodies);
        return new MessageBody(bodies[0] == null ? null : bodies[0].getText(),
                bodies[1] == null ? null : bodies[1].getText());
    }

    /** Finds the first text/plain ([0]) and text/html ([1]) part that is no attachment, depth first. */
    private static void findBodies(MimeMessage part, MimeMessage[] bodies) {
        // Only leaves can be bodies. A container is never matched itself; its children are
        // searched in document order.
        if (!part.getParts().isEmpty()) {
            for (MimeMessage child : part.getParts()) {
                findBodies(child, bodies);
            }
        } else if (!part.isAttachment()) {
            // The first match wins, so in multipart/alternative a later text/plain never replaces
            // an earlier one.
            if (bodies[0] == null && part.getContentType().equals("text/plain")) {
                bodies[0] = part;
            } else if (bodies[1] == null && part.getContentType().equals("text/html")) {
                bodies[1] = part;
            }
        }
    }

    /**
     * Unlike findBodies, this tests a part before its children and doesn't skip attachments, so a
     * named "invite.ics" attachment is found too.
     */
    private static MimeMessage findCalendar(MimeMessage part) {
        String type = part.getContentType();
        String name = part.getFileName();
        if (type.equals("text/calendar") || type.equals("application/ics")
                || (name != null && name.toLowerCase(Locale.ROOT).endsWith(".ics"))) {
            return part;
        }
        for (MimeMessage child : part.getParts()) {
            MimeMessage calendar = findCalendar(child);
            if (calendar != null) {
                return calendar;
            }
        }
        return null;
    }
}
