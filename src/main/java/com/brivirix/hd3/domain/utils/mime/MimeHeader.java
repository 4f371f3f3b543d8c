package com.brivirix.hd3.domain.utils.mime;

import org.w3c.www.mime.MimeTypeFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The header of a message or body part (RFC 5322, RFC 2045): its fields in the order read, each
 * kept as written, folded lines included.
 */
public class MimeHeader {

    private static final Pattern TYPE = Pattern.compile("[^\\s/;()<>@,:\\\\\"\\[\\]?=]+/[^\\s/;()<>@,:\\\\\"\\[\\]?=]+");

    private final List<String> mFields = new ArrayList<>();

    /**
     * Reads the fields up to the empty line that ends the header, or to the end of the stream,
     * and leaves the stream at the first byte of the body. Lines that are neither a field nor
     * the continuation of one (such as an mbox "From " line) are skipped. Bytes are read as
     * UTF-8, or as ISO-8859-1 where they are not UTF-8.
     */
    public static MimeHeader read(InputStream in) throws IOException {
        MimeHeader header = new MimeHeader();
        ByteArrayOutputStream line = new ByteArrayOutputStream(256);
        StringBuilder field = null;
        while (readLine(in, line)) {
            // Each line is decoded on its own; one invalid UTF-8 byte makes the whole line
            // ISO-8859-1, which maps every byte.
            String text = decode(line.toByteArray());
            // The blank line has been consumed, so the stream is left at the body.
            if (text.isEmpty()) {
                break;
            }
            // A continuation with no field before it, or one after a skipped line, is dropped.
            if (text.charAt(0) == ' ' || text.charAt(0) == '\t') {
                if (field != null) {
                    field.append("\r\n").append(text);
                }
                continue;
            }
            if (field != null) {
                header.mFields.add(field.toString());
            }
            int colon = text.indexOf(':');
            // A field needs a name before the colon with no space in it, so a line such as From x
            // 10:00 is skipped even though it has a colon.
            field = colon > 0 && text.substring(0, colon).trim().indexOf(' ') < 0 ? new StringBuilder(text) : null;
        }
        if (field != null) {
            header.mFields.add(field.toString());
        }
        return header;
    }

    public boolean isEmpty() {
        return mFields.isEmpty();
    }

    /** The unfolded, trimmed value of the first field of that name, or null. */
    String getValue(String name) {
        for (String field : mFields) {
            int colon = field.indexOf(':');
            // Every stored field has a name before its colon, so colon is at least 1.
            if (field.substring(0, colon).trim().equalsIgnoreCase(name)) {
                // Unfolding removes only CRLF; the whitespace that began each continuation stays.
                return field.substring(colon + 1).replace("\r\n", "").trim();
            }
        }
        return null;
    }

    /**
     * The lower-case type/subtype of Content-Type, text/plain when the field is missing or empty.
     *
     * @throws MimeTypeFormatException when the field holds no type/subtype
     */
    String getContentType() throws MimeTypeFormatException {
        String value = getValue("Content-Type");
        String type = value == null ? "" : firstPart(value);
        if (type.isEmpty()) {
            return "text/plain";
        }
        if (!TYPE.matcher(type).matches()) {
            throw new MimeTypeFormatException(value);
        }
        return type.toLowerCase(Locale.ROOT);
    }

    /** A parameter of a field such as Content-Type (charset, boundary, name), unquoted; or null. */
    String getParameter(String fieldName, String parameter) {
        String value = getValue(fieldName);
        if (value == null) {
            return null;
        }
        // The parameter must start the value or follow a semicolon. A quoted value may hold
        // backslash escapes; a bare value ends at ; or whitespace.
        Matcher m = Pattern.compile("(?:^|;)\\s*" + Pattern.quote(parameter) + "\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;\\s]*)",
                Pattern.CASE_INSENSITIVE).matcher(value);
        if (!m.find()) {
            return null;
        }
        // Group 2 is the quoted content with escapes undone, so a backslash-quote becomes a quote;
        // otherwise group 1 is the bare value.
        return m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(1);
    }

    /** The value of a field up to its first parameter, lower-case (e.g. "attachment"). */
    String getMainValue(String fieldName) {
        String value = getValue(fieldName);
        return value == null ? null : firstPart(value).toLowerCase(Locale.ROOT);
    }

    /** The header as text, one field per line (folds kept), each ending in CRLF. */
    public String writeToString() {
        StringBuilder out = new StringBuilder();
        for (String field : mFields) {
            out.append(field).append("\r\n");
        }
        return out.toString();
    }

    private static String firstPart(String value) {
        int semicolon = value.indexOf(';');
        return (semicolon >= 0 ? value.substring(0, semicolon) : value).trim();
    }

    /** Reads one line without its CR LF into line; false at the end of the stream. */
    private static boolean readLine(InputStream in, ByteArrayOutputStream line) throws IOException {
        line.reset();
        int b;
        // Reading byte by byte stops right after the LF, so nothing of the next line is consumed.
        while ((b = in.read()) >= 0 && b != '\n') {
            line.write(b);
        }
        // A last line without an LF still counts; only an empty read at the end returns false.
        if (b < 0 && line.size() == 0) {
            return false;
        }
        byte[] bytes = line.toByteArray();
        // Lines may end in LF alone; a single trailing CR is dropped.
        if (bytes.length > 0 && bytes[bytes.length - 1] == '\r') {
            line.reset();
            line.write(bytes, 0, bytes.length - 1);
        }
        return true;
    }

    private static String decode(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }
}
