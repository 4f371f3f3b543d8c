package com.brivirix.hd3.domain.platform;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
import com.brivirix.hd3.domain.utils.MimeTable;
import com.brivirix.hd3.domain.utils.mime.mail.Address;

import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The files a message is sent with: its MIME (RFC 5322, RFC 2045-2047), written once under the
 * cache dir: From the account, the recipients, subject, date, a Message-ID, Sensitivity, the
 * plain and HTML bodies (multipart/alternative when both), and the attachments (multipart/mixed;
 * those with a content id inline). An attachment's content is read from its location, a local
 * path or a file: or content: URI. For protocol 14.0 and later there is also the (empty) file
 * that the SendMail, SmartReply or SmartForward request writes its WBXML body into.
 */
public class NxMIMEBuilder {

    private static final String TAG = "NxMIMEBuilder";
    private static final String CRLF = "\r\n";
    /** UTF-8 bytes per RFC 2047 encoded word, so that the word stays within 75 characters. */
    private static final int ENCODED_WORD_BYTES = 45;

    private final Context mContext;
    private final AccountEntity mAccount;
    /**
     * Fixed for the life of the builder, so the Message-ID header and every later
     * getUniqueClientId call agree for a message that is not stored yet.
     */
    private final String mRandomId = UUID.randomUUID().toString();
    private final IFile mMimeFile;
    private final IFile mWbxmlFile;

    /**
     * Writes the MIME of the message.
     *
     * @param subject the message's subject, null for none
     * @throws IOException when a file can't be written or an attachment's content can't be read
     */
    public NxMIMEBuilder(Context context, FileManager fileManager, AccountEntity account, MessageEntity message,
                         String subject) throws IOException {
        mContext = context;
        mAccount = account;
        mMimeFile = fileManager.createCacheTempFile("mime_");
        // try-with-resources closes the stream before the delete below, including when writing
        // fails.
        try (OutputStream out = mMimeFile.newBufferedOutputStream()) {
            writeMessage(out, message, subject);
        } catch (IOException | RuntimeException e) {
            // No partial MIME is left in the cache: the file is deleted on any failure, and the
            // failure is rethrown unchanged.
            mMimeFile.delete();
            throw e;
        }
        // Created only after the MIME was written, so a failed write leaves no WBXML file behind.
        // For example, "14.1" gives 14.1, which gets the file, and "12.1" does not.
        mWbxmlFile = EASVersion.getProtocolVersionDouble(account.getProtocolVersion()) >= 14.0
                ? fileManager.createCacheTempFile("sendmail_") : null;
        LogTimber.tag(TAG, account.getId()).d("MIME of message %d: %d bytes", message.getId(), mMimeFile.length());
    }

    /** The message's MIME. */
    public IFile getMIMEFile() {
        return mMimeFile;
    }

    /** The file for the WBXML body of protocol 14.0 and later (empty until the request writes it); null before 14.0. */
    public IFile getEasWbxmlFile() {
        return mWbxmlFile;
    }

    /**
     * The ComposeMail ClientId of the message (at most 40 characters): the same for every send of
     * one stored message of one device, so that the server can tell a resend; a new one per
     * builder for a message not stored yet.
     */
    public String getUniqueClientId(MessageEntity message) {
        if (message.getId() <= 0) {
            return mRandomId;
        }
        // The same device id, account key and message id always give the same name-based UUID, 36
        // characters, within the 40 allowed. A change of the device id gives the message a new
        // ClientId.
        String key = mAccount.getDeviceId() + ":" + message.getAccountKey() + ":" + message.getId();
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void writeMessage(OutputStream out, MessageEntity message, String subject) throws IOException {
        String from = mAccount.getEmailAddress();
        String domain = from != null && from.indexOf('@') >= 0 ? from.substring(from.lastIndexOf('@') + 1) : "localhost";

        StringBuilder header = new StringBuilder();
        // Locale.US keeps day and month names English, as RFC 5322 requires. The time is in the
        // default time zone, with an offset such as "+0100".
        header.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()))
                .append(CRLF);
        // The From field is left out when the account has no address.
        if (!TextUtils.isEmpty(from)) {
            header.append("From: ").append(formatAddress(from, mAccount.getDisplayName())).append(CRLF);
        }
        appendAddresses(header, "To", message.getTo());
        appendAddresses(header, "Cc", message.getCc());
        appendAddresses(header, "Bcc", message.getBcc());
        if (!TextUtils.isEmpty(subject)) {
            header.append("Subject: ").append(encodeText(subject)).append(CRLF);
        }
        // Derived from the ClientId, so every send of one stored message carries the same
        // Message-ID.
        header.append("Message-ID: <").append(getUniqueClientId(message)).append('@').append(domain).append('>').append(CRLF);
        String sensitivity = sensitivity(message.getSensitivity());
        if (sensitivity != null) {
            header.append("Sensitivity: ").append(sensitivity).append(CRLF);
        }
        // The last top-level field. The Content-Type field that the body or multipart writer adds
        // next continues this same header block.
        header.append("MIME-Version: 1.0").append(CRLF);
        write(out, header);

        // A null attachment list is treated as no attachments.
        List<AttachmentEntity> attachments = message.getAttachments() == null
                ? new ArrayList<>() : message.getAttachments();
        if (attachments.isEmpty()) {
            writeBody(out, message);
            return;
        }
        // The underscore never appears in base64, so no encoded line can be taken for this
        // boundary.
        String boundary = "mixed_" + UUID.randomUUID();
        write(out, "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"" + CRLF + CRLF);
        write(out, "--" + boundary + CRLF);
        writeBody(out, message);
        for (AttachmentEntity attachment : attachments) {
            // The CRLF before "--" belongs to the delimiter (RFC 2046). The part's own content
            // already ends in CRLF.
            write(out, CRLF + "--" + boundary + CRLF);
            writeAttachment(out, attachment);
        }
        write(out, CRLF + "--" + boundary + "--" + CRLF);
    }

    /** The header and content of the bodies, from the Content-Type field on. */
    private void writeBody(OutputStream out, MessageEntity message) throws IOException {
        String text = message.getText();
        String html = message.getHtml();
        // Plain comes first and HTML last, since the last alternative is the preferred one.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(html)) {
            String boundary = "alt_" + UUID.randomUUID();
            write(out, "Content-Type: multipart/alternative; boundary=\"" + boundary + "\"" + CRLF + CRLF);
            write(out, "--" + boundary + CRLF);
            writeText(out, "text/plain", text);
            write(out, CRLF + "--" + boundary + CRLF);
            writeText(out, "text/html", html);
            write(out, CRLF + "--" + boundary + "--" + CRLF);
        } else if (!TextUtils.isEmpty(html)) {
            writeText(out, "text/html", html);
        } else {
            // A message with neither body still gets an empty text/plain part.
            writeText(out, "text/plain", text == null ? "" : text);
        }
    }

    private static void writeText(OutputStream out, String type, String text) throws IOException {
        write(out, "Content-Type: " + type + "; charset=UTF-8" + CRLF
                + "Content-Transfer-Encoding: base64" + CRLF + CRLF);
        // Base64 for every body, so long lines and non-ASCII text need no other encoding.
        writeBase64(out, text.getBytes(StandardCharsets.UTF_8));
    }

    private void writeAttachment(OutputStream out, AttachmentEntity attachment) throws IOException {
        String name = TextUtils.isEmpty(attachment.getFileName()) ? "attachment" : attachment.getFileName();
        String type = MimeTable.getMimeType(attachment.getMimeType(), name);
        // A part with a content id is inline, so the HTML body can refer to it by its cid.
        boolean inline = !TextUtils.isEmpty(attachment.getContentId());
        StringBuilder header = new StringBuilder();
        header.append("Content-Type: ").append(type).append("; name=").append(quoteParameter(name)).append(CRLF);
        header.append("Content-Transfer-Encoding: base64").append(CRLF);
        header.append("Content-Disposition: ").append(inline ? "inline" : "attachment")
                .append("; filename=").append(quoteParameter(name)).append(CRLF);
        if (inline) {
            header.append("Content-ID: <").append(attachment.getContentId()).append('>').append(CRLF);
        }
        header.append(CRLF);
        write(out, header);

        String location = attachment.getLocation();
        // The part's header is already written when this throws. The constructor then deletes the
        // whole file.
        if (TextUtils.isEmpty(location)) {
            throw new IOException("No content for attachment " + name);
        }
        byte[] content;
        // Locations starting with "content:" or "file:" go through the ContentResolver, which may
        // return null. Anything else is opened as a local path.
        try (InputStream in = location.startsWith("content:") || location.startsWith("file:")
                ? mContext.getContentResolver().openInputStream(Uri.parse(location))
                : new FileInputStream(location)) {
            if (in == null) {
                throw new IOException("No content for attachment " + name + " at " + location);
            }
            // The whole attachment is held in memory before it is encoded.
            content = IOUtils.toByteArray(in);
        }
        writeBase64(out, content);
    }

    private static void writeBase64(OutputStream out, byte[] data) throws IOException {
        // The MIME encoder breaks lines at 76 characters with CRLF but adds none at the end, so
        // one is appended. Empty data gives just that CRLF.
        out.write(Base64.getMimeEncoder().encode(data));
        out.write(CRLF.getBytes(StandardCharsets.US_ASCII));
    }

    private static void write(OutputStream out, CharSequence text) throws IOException {
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A header field of an address list (as Address.parse reads it), one address per line. */
    private static void appendAddresses(StringBuilder header, String field, String list) {
        Address[] addresses = Address.parse(list);
        if (addresses.length == 0) {
            return;
        }
        header.append(field).append(": ");
        for (int i = 0; i < addresses.length; i++) {
            String friendly = addresses[i].toFriendly();
            String address = addresses[i].getAddress();
            // Each address after the first goes on a continuation line ("," CRLF " "), as RFC 5322
            // folding allows.
            header.append(i > 0 ? "," + CRLF + " " : "")
                    .append(formatAddress(address, friendly.equals(address) ? null : friendly));
        }
        header.append(CRLF);
    }

    /** {@code "Name" <address>}, the name as RFC 2047 words when it is not ASCII; or the bare address. */
    private static String formatAddress(String address, String name) {
        if (TextUtils.isEmpty(name)) {
            return address;
        }
        String phrase = isAscii(name)
                ? "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                : encodeText(name);
        return phrase + " <" + address + ">";
    }

    /** Header text: as it is when ASCII, else RFC 2047 B words of UTF-8, folded between words. */
    private static String encodeText(String text) {
        // CR is dropped and LF becomes a space, so the text can never start a new header field.
        text = text.replace("\r", "").replace("\n", " ");
        if (isAscii(text)) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int bytes = 0;
            while (end < text.length()) {
                int codePoint = text.codePointAt(end);
                // The UTF-8 length of one code point, for example 1 for 'a', 2 for 'é', 3 for '€'
                // and 4 for an emoji.
                int size = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
                // Each word takes at least one whole code point, so the loop always advances and
                // never splits a UTF-8 sequence or surrogate pair. 45 bytes make 60 base64
                // characters; with the 12 of "=?UTF-8?B?" and "?=", that is 72 of the 75 allowed.
                if (bytes + size > ENCODED_WORD_BYTES && end > start) {
                    break;
                }
                bytes += size;
                end += Character.charCount(codePoint);
            }
            if (out.length() > 0) {
                // Decoders ignore the whitespace between adjacent encoded words, so the folding
                // adds nothing to the text.
                out.append(CRLF).append(' ');
            }
            out.append("=?UTF-8?B?")
                    .append(Base64.getEncoder().encodeToString(text.substring(start, end).getBytes(StandardCharsets.UTF_8)))
                    .append("?=");
            start = end;
        }
        return out.toString();
    }

    /** A file name parameter: a quoted string, or RFC 2047 words in quotes when not ASCII. */
    private static String quoteParameter(String value) {
        return "\"" + (isAscii(value) ? value.replace("\\", "\\\\").replace("\"", "\\\"") : encodeText(value)) + "\"";
    }

    private static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Printable ASCII and tab only. DEL (127) and other control characters count as
            // non-ASCII and get encoded.
            if (c > 126 || (c < 32 && c != '\t')) {
                return false;
            }
        }
        return true;
    }

    /** The Sensitivity field (RFC 4021) for ActiveSync's 1 personal, 2 private, 3 confidential. */
    private static String sensitivity(int value) {
        // 0 and any other value give null, so no Sensitivity field is written.
        switch (value) {
            case 1:
                return "Personal";
            case 2:
                return "Private";
            case 3:
                return "Company-Confidential";
            default:
                return null;
        }
    }
}
