// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mail message as far as the stand-in reads and writes MIME (RFC 5322, 2045-2047): its
 * headers, its text and HTML bodies, and its other parts as attachments (nested multiparts
 * flattened). Enough for the messages the library sends and the seed data.
 */
final class MailboxMime {

    /** A part that is not a body: an attachment. */
    static final class Part {
        final String name;
        final String contentType;
        final byte[] content;

        Part(String name, String contentType, byte[] content) {
            this.name = name;
            this.contentType = contentType;
            this.content = content;
        }
    }

    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");
    /**
     * Unlike an RFC 5322 address parser, this takes anything shaped like an address anywhere in
     * the header value. That includes an address-like display name or comment, and duplicates are
     * kept.
     */
    private static final Pattern ADDRESS = Pattern.compile("[\\w.+'-]+@[\\w.-]+");

    /** The top-level headers, raw (unfolded, not decoded), by case-insensitive name. */
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    String text;
    String html;
    final List<Part> parts = new ArrayList<>();

    static MailboxMime parse(String raw) {
        MailboxMime mime = new MailboxMime();
        if (raw != null) {
            mime.entity(raw, true);
        }
        return mime;
    }

    /** The header decoded (RFC 2047), or null. */
    String header(String name) {
        String value = headers.get(name);
        return value == null ? null : decodeWords(value);
    }

    /** The addresses of those headers (To, Cc ...), lower case. */
    List<String> addresses(String... names) {
        List<String> result = new ArrayList<>();
        for (String name : names) {
            Matcher m = ADDRESS.matcher(headers.getOrDefault(name, ""));
            while (m.find()) {
                result.add(m.group().toLowerCase());
            }
        }
        return result;
    }

    /** The text body, else the HTML body without its tags, else "". */
    String plainText() {
        if (text != null) {
            return text;
        }
        // Unlike a real HTML-to-text conversion, only br tags become line breaks and all other
        // tags are deleted. Entities such as &amp; stay as written.
        return html == null ? "" : html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").trim();
    }

    /** The HTML body, else the text body as HTML. */
    static String html(MailboxMime mime, String text) {
        if (mime != null && mime.html != null) {
            return mime.html;
        }
        String escaped = (text == null ? "" : text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<html><body>" + escaped.replace("\n", "<br>") + "</body></html>";
    }

    private void entity(String raw, boolean top) {
        int split = raw.indexOf("\r\n\r\n");
        int skip = 4;
        int lf = raw.indexOf("\n\n");
        if (split < 0 || (lf >= 0 && lf < split)) {
            split = lf;
            skip = 2;
        }
        String head = split < 0 ? raw : raw.substring(0, split);
        String body = split < 0 ? "" : raw.substring(split + skip);
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String last = null;
        for (String line : head.split("\r?\n")) {
            if (!line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
                h.put(last, h.get(last) + " " + line.trim());
            } else if (line.indexOf(':') > 0) {
                last = line.substring(0, line.indexOf(':')).trim();
                h.put(last, line.substring(line.indexOf(':') + 1).trim());
            }
        }
        if (top) {
            headers.putAll(h);
        }
        String type = h.getOrDefault("Content-Type", "text/plain");
        String mediaType = type.split(";")[0].trim().toLowerCase();
        if (mediaType.startsWith("multipart/")) {
            String delimiter = "--" + param(type, "boundary");
            StringBuilder part = null;
            // Unlike MIME's tree of entities, nested multiparts are flattened: each part recurses
            // with top false, so its bodies and attachments land in this same object. Preamble and
            // epilogue lines are skipped.
            for (String line : body.split("\r?\n", -1)) {
                if (line.equals(delimiter) || line.equals(delimiter + "--")) {
                    if (part != null) {
                        entity(part.toString(), false);
                    }
                    part = line.equals(delimiter) ? new StringBuilder() : null;
                    if (part == null) {
                        break;
                    }
                } else if (part != null) {
                    part.append(line).append("\r\n");
                }
            }
            return;
        }
        byte[] content = decode(body, h.getOrDefault("Content-Transfer-Encoding", "7bit").trim().toLowerCase());
        String name = param(h.get("Content-Disposition"), "filename");
        if (name == null) {
            name = param(type, "name");
        }
        boolean attachment = name != null || h.getOrDefault("Content-Disposition", "").toLowerCase().startsWith("attachment");
        // Only the first text/plain and first text/html parts without a filename, name or
        // attachment disposition become bodies. A second text/plain part goes into parts, named
        // "attachment".
        if (!attachment && mediaType.equals("text/plain") && text == null) {
            text = stripLastBreak(new String(content, charset(type)));
        } else if (!attachment && mediaType.equals("text/html") && html == null) {
            html = stripLastBreak(new String(content, charset(type)));
        } else {
            parts.add(new Part(name == null ? "attachment" : decodeWords(name), mediaType, content));
        }
    }

    private static String stripLastBreak(String s) {
        return s.endsWith("\r\n") ? s.substring(0, s.length() - 2) : s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] decode(String body, String encoding) {
        if (encoding.equals("base64")) {
            return Base64.getMimeDecoder().decode(body.trim());
        }
        if (encoding.equals("quoted-printable")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] in = body.replaceAll("=\r?\n", "").getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i < in.length; i++) {
                if (in[i] == '=' && i + 2 < in.length) {
                    out.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.ISO_8859_1), 16));
                    i += 2;
                } else {
                    out.write(in[i]);
                }
            }
            return out.toByteArray();
        }
        // Unlike MIME, 7bit, 8bit, binary and any unknown encoding are not passed through as
        // bytes: the body's characters are turned into UTF-8 bytes, which charset(type) then
        // decodes.
        return body.getBytes(StandardCharsets.UTF_8);
    }

    private static Charset charset(String type) {
        try {
            String name = param(type, "charset");
            return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /** A parameter of a header value (boundary, charset, name, filename), unquoted, or null. */
    static String param(String value, String name) {
        if (value == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?i);\\s*" + name + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)").matcher(value);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }

    /** Decodes the encoded words (RFC 2047) of a header value. */
    static String decodeWords(String value) {
        Matcher m = ENCODED_WORD.matcher(value.replaceAll("\\?=\\s+=\\?", "?==?"));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Charset cs;
            try {
                cs = Charset.forName(m.group(1));
            } catch (RuntimeException e) {
                cs = StandardCharsets.UTF_8;
            }
            byte[] bytes = m.group(2).equalsIgnoreCase("B") ? Base64.getDecoder().decode(m.group(3))
                    : decode(m.group(3).replace('_', ' '), "quoted-printable");
            m.appendReplacement(out, Matcher.quoteReplacement(new String(bytes, cs)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * A message of those headers (Content-* and MIME-Version are written anew) with the text as
     * its body and the parts as attachments (multipart/mixed when there are any).
     */
    static String build(Map<String, String> headers, String text, List<Part> parts) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            String name = h.getKey().toLowerCase();
            if (!name.startsWith("content-") && !name.equals("mime-version")) {
                s.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        s.append("MIME-Version: 1.0\r\n");
        String textPart = "Content-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n"
                + text + "\r\n";
        if (parts.isEmpty()) {
            return s.append(textPart).toString();
        }
        String boundary = "standin-" + Long.toHexString(System.nanoTime());
        s.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
        s.append("--").append(boundary).append("\r\n").append(textPart);
        for (Part part : parts) {
            s.append("--").append(boundary).append("\r\n")
                    .append("Content-Type: ").append(part.contentType).append("; name=\"").append(part.name).append("\"\r\n")
                    .append("Content-Disposition: attachment; filename=\"").append(part.name).append("\"\r\n")
                    .append("Content-Transfer-Encoding: base64\r\n\r\n")
                    .append(Base64.getMimeEncoder().encodeToString(part.content)).append("\r\n");
        }
        return s.append("--").append(boundary).append("--\r\n").toString();
    }
}
