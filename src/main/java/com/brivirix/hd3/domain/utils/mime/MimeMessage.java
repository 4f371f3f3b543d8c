package com.brivirix.hd3.domain.utils.mime;

import com.brivirix.hd3.domain.utils.RFC2047;

import org.apache.commons.io.IOUtils;
import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeTypeFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A MIME message (RFC 822 / RFC 2045-2046) or one of its body parts: its header, its body as
 * written, and for a multipart entity its parts. The fields of a message header are read with the
 * static getters.
 */
public class MimeMessage {

    private final MimeHeader mHeader;
    private final String mContentType;
    private final byte[] mData;
    private final int mBodyStart;
    private final int mBodyEnd;
    private final List<MimeMessage> mParts;

    private MimeMessage(MimeHeader header, String contentType, byte[] data, int bodyStart, int bodyEnd,
                        List<MimeMessage> parts) {
        mHeader = header;
        mContentType = contentType;
        mData = data;
        mBodyStart = bodyStart;
        mBodyEnd = bodyEnd;
        mParts = parts;
    }

    public static String getMessageId(MimeHeader header) {
        return header.getValue("Message-ID");
    }

    public static String getInReplyTo(MimeHeader header) {
        return header.getValue("In-Reply-To");
    }

    /**
     * The Sensitivity field (RFC 4021) as ActiveSync counts it: 0 normal (also when missing or
     * unknown), 1 personal, 2 private, 3 confidential.
     */
    public static int getSensitivity(MimeHeader header) {
        String value = header.getValue("Sensitivity");
        if (value == null) {
            return 0;
        }
        switch (value.toLowerCase(Locale.ROOT)) {
            case "personal":
                return 1;
            case "private":
                return 2;
            case "company-confidential":
            case "confidential":
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Reads a whole message with its parts. Parts of type message/rfc822 are kept whole, not
     * opened.
     *
     * @throws MimeParserException     when the message has no header or a multipart has no boundary
     * @throws MimeTypeFormatException when a Content-Type is malformed
     */
    public static MimeMessage parse(InputStream in) throws IOException, MimeParserException, MimeTypeFormatException {
        // The whole message is held in memory. Every part keeps this array and only its own start
        // and end offsets.
        byte[] data = IOUtils.toByteArray(in);
        MimeMessage message = parse(data, 0, data.length);
        // Only the top level must have a header; a part without one reads as text/plain.
        if (message.mHeader.isEmpty()) {
            throw new MimeParserException("no header fields");
        }
        return message;
    }

    private static MimeMessage parse(byte[] data, int start, int end) throws IOException, MimeParserException,
            MimeTypeFormatException {
        ByteArrayInputStream in = new ByteArrayInputStream(data, start, end - start);
        MimeHeader header = MimeHeader.read(in);
        // available() is what is left of the window, so this gives the offset of the body in data.
        int bodyStart = end - in.available();
        String type = header.getContentType();
        // Other types, message/rfc822 included, keep their body unparsed.
        if (!type.startsWith("multipart/")) {
            return new MimeMessage(header, type, data, bodyStart, end, Collections.<MimeMessage>emptyList());
        }
        String boundary = header.getParameter("Content-Type", "boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new MimeParserException("multipart without boundary");
        }
        // ISO-8859-1 gives one byte per character, matching the raw bytes it is compared with.
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<MimeMessage> parts = new ArrayList<>();
        int partStart = -1;
        for (int pos = bodyStart; pos < end; ) {
            int lineEnd = pos;
            while (lineEnd < end && data[lineEnd] != '\n') {
                lineEnd++;
            }
            if (startsWith(data, pos, lineEnd, delimiter)) {
                int rest = pos + delimiter.length;
                boolean close = rest + 1 < lineEnd && data[rest] == '-' && data[rest + 1] == '-';
                // Only blanks may follow on the line: with boundary abc, the line --abcdef is part
                // content, not a delimiter.
                if (isBlank(data, close ? rest + 2 : rest, lineEnd)) {
                    // Text before the first delimiter (the preamble) belongs to no part.
                    if (partStart >= 0) {
                        int partEnd = pos;
                        // The line break before a delimiter belongs to the delimiter, so one LF
                        // and then one CR are cut from the part.
                        if (partEnd > partStart && data[partEnd - 1] == '\n') {
                            partEnd--;
                        }
                        if (partEnd > partStart && data[partEnd - 1] == '\r') {
                            partEnd--;
                        }
                        parts.add(parse(data, partStart, partEnd));
                    }
                    // Anything after the closing delimiter is ignored.
                    if (close) {
                        partStart = -1;
                        break;
                    }
                    // Capped at end for a delimiter that ends the data without an LF; no empty
                    // part is added below in that case.
                    partStart = Math.min(lineEnd + 1, end);
                }
            }
            pos = lineEnd + 1;
        }
        if (partStart >= 0 && partStart < end) {
            // a truncated multipart: the last part runs to the end
            parts.add(parse(data, partStart, end));
        }
        return new MimeMessage(header, type, data, bodyStart, end, parts);
    }

    /** The lower-case type/subtype. */
    public String getContentType() {
        return mContentType;
    }

    /** The parts of a multipart entity, empty for any other. */
    public List<MimeMessage> getParts() {
        return mParts;
    }

    /** Whether Content-Disposition says attachment. */
    public boolean isAttachment() {
        // getMainValue is lower case, so Attachment also matches; a missing field gives false.
        return "attachment".equals(mHeader.getMainValue("Content-Disposition"));
    }

    /** The file name from Content-Disposition or else the name of Content-Type, decoded; or null. */
    public String getFileName() {
        String name = mHeader.getParameter("Content-Disposition", "filename");
        if (name == null) {
            name = mHeader.getParameter("Content-Type", "name");
        }
        // Decoded non-strictly so names such as =?UTF-8?B?...?=.pdf decode; a null name stays
        // null.
        return RFC2047.decodeText(name, false);
    }

    /** The body with its Content-Transfer-Encoding (base64, quoted-printable) undone. */
    private byte[] getBody() {
        String encoding = mHeader.getMainValue("Content-Transfer-Encoding");
        if ("base64".equals(encoding)) {
            return decodeBase64();
        } else if ("quoted-printable".equals(encoding)) {
            return decodeQuotedPrintable();
        }
        // A copy, so the caller cannot change the shared data.
        return Arrays.copyOfRange(mData, mBodyStart, mBodyEnd);
    }

    /** The body as text in the charset of its Content-Type (UTF-8 when missing or unknown). */
    public String getText() {
        Charset charset = StandardCharsets.UTF_8;
        String name = mHeader.getParameter("Content-Type", "charset");
        if (name != null) {
            try {
                charset = Charset.forName(name.trim());
            } catch (IllegalArgumentException e) {
                // unknown charsets are read as UTF-8
            }
        }
        return new String(getBody(), charset);
    }

    private static boolean startsWith(byte[] data, int from, int to, byte[] prefix) {
        if (to - from < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[from + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBlank(byte[] data, int from, int to) {
        for (int i = from; i < to; i++) {
            if (data[i] != ' ' && data[i] != '\t' && data[i] != '\r') {
                return false;
            }
        }
        return true;
    }

    /** Lenient base64: characters outside the alphabet are skipped, decoding stops at padding. */
    private byte[] decodeBase64() {
        // Four characters give three bytes, hence the capacity.
        ByteArrayOutputStream out = new ByteArrayOutputStream((mBodyEnd - mBodyStart) * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = mBodyStart; i < mBodyEnd; i++) {
            // Bytes are signed, so non-ASCII bytes are negative and are skipped like any other
            // character outside the alphabet.
            int c = mData[i];
            int v = c >= 'A' && c <= 'Z' ? c - 'A' : c >= 'a' && c <= 'z' ? c - 'a' + 26
                    : c >= '0' && c <= '9' ? c - '0' + 52 : c == '+' ? 62 : c == '/' ? 63 : c == '=' ? -2 : -1;
            // Decoding stops at the first =, and anything after it is ignored.
            if (v == -2) {
                break;
            } else if (v >= 0) {
                bits = (bits << 6) | v;
                count += 6;
                if (count >= 8) {
                    count -= 8;
                    out.write(bits >> count);
                    // Only the bits not yet written are kept (fewer than 8), so bits cannot
                    // overflow. For example, TWE= holds 12 bits after W and writes M, then writes
                    // a after E.
                    bits &= (1 << count) - 1;
                }
            }
        }
        return out.toByteArray();
    }

    /** Quoted-printable: soft line breaks removed, =XX decoded, anything malformed kept. */
    private byte[] decodeQuotedPrintable() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(mBodyEnd - mBodyStart);
        for (int i = mBodyStart; i < mBodyEnd; i++) {
            int c = mData[i];
            if (c == '=') {
                int j = i + 1;
                // Spaces or tabs between = and the line break are allowed before a soft break.
                while (j < mBodyEnd && (mData[j] == ' ' || mData[j] == '\t')) {
                    j++;
                }
                // A soft line break, =CRLF or =LF, is removed along with its break.
                if (j < mBodyEnd && mData[j] == '\r' && j + 1 < mBodyEnd && mData[j + 1] == '\n') {
                    i = j + 1;
                    continue;
                } else if (j < mBodyEnd && mData[j] == '\n') {
                    i = j;
                    continue;
                } else if (i + 2 < mBodyEnd && Character.digit(mData[i + 1], 16) >= 0
                        && Character.digit(mData[i + 2], 16) >= 0) {
                    out.write(Character.digit(mData[i + 1], 16) * 16 + Character.digit(mData[i + 2], 16));
                    i += 2;
                    continue;
                }
            }
            // An = followed by neither a line break nor two hex digits is written as it is.
            out.write(c);
        }
        return out.toByteArray();
    }
}
