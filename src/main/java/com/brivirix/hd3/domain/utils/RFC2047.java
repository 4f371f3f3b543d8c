package com.brivirix.hd3.domain.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the encoded words of RFC 2047 ({@code =?charset?B|Q?text?=}) found in header text
 * such as subjects, display names and attachment names.
 */
public final class RFC2047 {

    /**
     * Neither the charset nor the text may contain ? or whitespace, so an encoded word never spans
     * a space.
     */
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?\\s]+)\\?([BbQq])\\?([^?\\s]*)\\?=");

    private RFC2047() {
    }

    /**
     * Decodes strictly: only encoded words that stand as whitespace-separated words are decoded.
     */
    public static String decodeText(String text) {
        return decodeText(text, true);
    }

    /**
     * Decodes the encoded words of the text. White space between two adjacent encoded words is
     * dropped (RFC 2047 section 6.2), and adjacent words of one charset are decoded together, so a
     * character split over two words survives. When strict is false, encoded words inside other
     * text (as some mailers write them, e.g. {@code =?UTF-8?B?...?=.pdf}) are decoded too. An
     * encoded word with an unknown charset or bad data stays as it is.
     */
    public static String decodeText(String text, boolean strict) {
        if (text == null || !text.contains("=?")) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        Charset pendingCharset = null;
        int last = 0;
        Matcher m = ENCODED_WORD.matcher(text);
        while (m.find()) {
            // Skipped words, and words that fail to decode, stay in the output: last does not move
            // past them, so they are copied with the next between.
            if (strict && !(isWordBoundary(text, m.start() - 1) && isWordBoundary(text, m.end()))) {
                continue;
            }
            Charset charset = charset(m.group(1));
            byte[] bytes = charset == null ? null : decodeWord(m.group(2), m.group(3));
            if (bytes == null) {
                continue;
            }
            String between = text.substring(last, m.start());
            // Adjacent means only whitespace since the previous decoded word; that whitespace is
            // dropped even when the charsets differ.
            boolean adjacent = pendingCharset != null && between.trim().isEmpty();
            // Bytes of one charset are pooled, so a multi-byte character split over two words
            // decodes whole.
            if (!adjacent || !charset.equals(pendingCharset)) {
                flush(out, pending, pendingCharset);
                if (!adjacent) {
                    out.append(between);
                }
            }
            pending.write(bytes, 0, bytes.length);
            pendingCharset = charset;
            last = m.end();
        }
        flush(out, pending, pendingCharset);
        return out.append(text, last, text.length()).toString();
    }

    private static boolean isWordBoundary(String text, int index) {
        return index < 0 || index >= text.length() || Character.isWhitespace(text.charAt(index));
    }

    private static void flush(StringBuilder out, ByteArrayOutputStream pending, Charset charset) {
        if (pending.size() > 0) {
            // pending holds bytes only after a word has set pendingCharset, so charset is not null
            // here.
            out.append(new String(pending.toByteArray(), charset));
            pending.reset();
        }
    }

    /** The charset of an encoded word, without an RFC 2231 language suffix; null if unknown. */
    private static Charset charset(String name) {
        // For example, UTF-8*en becomes UTF-8.
        int star = name.indexOf('*');
        try {
            // Unknown or illegal names throw subclasses of IllegalArgumentException.
            return Charset.forName(star >= 0 ? name.substring(0, star) : name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] decodeWord(String encoding, String text) {
        if (encoding.equalsIgnoreCase("B")) {
            try {
                return Base64.decode(text, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // In Q encoding, _ is a space and =XX is a byte; an = without two hex digits is kept.
            if (c == '_') {
                out.write(' ');
            } else if (c == '=' && i + 2 < text.length()
                    && Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }
}
