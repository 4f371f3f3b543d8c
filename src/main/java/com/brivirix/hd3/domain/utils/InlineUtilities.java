package com.brivirix.hd3.domain.utils;

import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the inline images ({@code <img>} tags) of a message's HTML body against the message's
 * attachments, so that each {@code cid:} reference names the Content-ID stored on its
 * attachment, and images that can't be shown are replaced by text.
 */
public final class InlineUtilities {

    private static final Pattern IMG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 keeps the src attribute up to its opening quote, so a replacement changes only the
     * reference. Group 2 ends at a quote, a space or >.
     */
    private static final Pattern CID = Pattern.compile("(\\bsrc\\s*=\\s*[\"']?)cid:([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);

    /** Gives the replacement of one img tag, or null to keep it. */
    private interface TagRewriter {
        /**
         * cid is the plain form of the tag's first cid: reference, or null when there is none.
         */
        String rewrite(String tag, String cid, List<AttachmentEntity> attachments);
    }

    private InlineUtilities() {
    }

    /**
     * Writes each {@code cid:} reference in its plain form (percent escapes decoded, angle
     * brackets removed) and, when it names an attachment's Content-ID in another case, as that
     * Content-ID.
     */
    public static void processDefaultInline(MessageEntity message) {
        rewrite(message, (tag, cid, attachments) -> {
            if (cid == null) {
                return null;
            }
            AttachmentEntity attachment = byContentId(attachments, cid);
            // A reference that names no attachment is still written in its plain form. rewrite
            // leaves a tag that comes back unchanged as it is.
            return withCid(tag, attachment != null ? attachment.getContentId() : cid);
        });
    }

    /**
     * Gmail names some inline images after their file: a {@code cid:} reference that matches no
     * Content-ID is pointed at the attachment whose file name is the reference or the image's
     * alt text.
     */
    public static void processGoogleInline(MessageEntity message) {
        rewrite(message, (tag, cid, attachments) -> {
            if (cid == null || byContentId(attachments, cid) != null) {
                return null;
            }
            String alt = attribute(tag, "alt");
            for (AttachmentEntity attachment : attachments) {
                String name = attachment.getFileName();
                // Only attachments with a Content-ID can be pointed at, since the reference
                // becomes that Content-ID. A missing alt never matches.
                if (!isEmpty(attachment.getContentId()) && name != null
                        && (name.equalsIgnoreCase(cid) || name.equalsIgnoreCase(alt))) {
                    return withCid(tag, attachment.getContentId());
                }
            }
            return null;
        });
    }

    /**
     * Gmail sends emoji as images marked {@code goomoji} (or {@code data-goomoji}) holding the
     * code points in hex; each is replaced by the emoji itself, taken from its alt text or from
     * those code points.
     */
    public static void processGoogleEmoticonInline(MessageEntity message) {
        rewrite(message, (tag, cid, attachments) -> {
            String code = attribute(tag, "data-goomoji");
            if (code == null) {
                code = attribute(tag, "goomoji");
            }
            // A tag counts as an emoji when it has a goomoji attribute or its reference mentions
            // goomoji. With no code, the single empty part fails to parse, so the tag is kept
            // unless it has alt text.
            if (code == null && (cid == null || !cid.toLowerCase().contains("goomoji"))) {
                return null;
            }
            String alt = attribute(tag, "alt");
            if (!isEmpty(alt)) {
                return alt;
            }
            StringBuilder emoji = new StringBuilder();
            // Parts are hex code points joined by _ or -, so 1f1fa_1f1f8 gives two characters. A
            // part below 0x80, out of range or not hex keeps the whole tag.
            for (String part : (code == null ? "" : code).split("[_-]")) {
                try {
                    int codePoint = Integer.parseInt(part, 16);
                    if (codePoint < 0x80 || !Character.isValidCodePoint(codePoint)) {
                        return null;
                    }
                    emoji.appendCodePoint(codePoint);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return emoji.toString();
        });
    }

    /**
     * Inline parts that are no images (objects of rich-text mail, kept as an attachment's rich
     * attachment id) can't be shown by an img tag: the tag is replaced by the part's file name,
     * written {@code <<name>>}.
     */
    public static void processRichTextInline(MessageEntity message) {
        rewrite(message, (tag, cid, attachments) -> {
            if (cid == null) {
                return null;
            }
            for (AttachmentEntity attachment : attachments) {
                if (cid.equalsIgnoreCase(attachment.getRichAttachment())) {
                    String name = attachment.getFileName();
                    // The name is escaped and the brackets are written as entities, so the text
                    // shows literally in the HTML.
                    return "&lt;&lt;" + escape(isEmpty(name) ? cid : name) + "&gt;&gt;";
                }
            }
            return null;
        });
    }

    private static void rewrite(MessageEntity message, TagRewriter rewriter) {
        String html = message.getHtml();
        if (isEmpty(html)) {
            return;
        }
        List<AttachmentEntity> attachments = message.getAttachments();
        if (attachments == null) {
            attachments = Collections.emptyList();
        }
        Matcher m = IMG.matcher(html);
        StringBuffer out = new StringBuffer(html.length());
        boolean changed = false;
        while (m.find()) {
            Matcher cidMatcher = CID.matcher(m.group());
            String cid = cidMatcher.find() ? plain(cidMatcher.group(2)) : null;
            String replacement = rewriter.rewrite(m.group(), cid, attachments);
            // Skipped tags need no copying here: the next appendReplacement or appendTail copies
            // everything since the last replacement.
            if (replacement != null && !replacement.equals(m.group())) {
                // Quoted so that a $ or \ in a name or alt text is taken literally.
                m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                changed = true;
            }
        }
        if (changed) {
            m.appendTail(out);
            message.setHtml(out.toString());
        }
    }

    private static AttachmentEntity byContentId(List<AttachmentEntity> attachments, String cid) {
        for (AttachmentEntity attachment : attachments) {
            if (cid.equalsIgnoreCase(attachment.getContentId())) {
                return attachment;
            }
        }
        return null;
    }

    private static String withCid(String tag, String cid) {
        return CID.matcher(tag).replaceFirst("$1" + Matcher.quoteReplacement("cid:" + cid));
    }

    /** A reference as written in a Content-ID: percent escapes decoded, no angle brackets. */
    private static String plain(String reference) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(reference.length());
        for (int i = 0; i < reference.length(); i++) {
            char c = reference.charAt(i);
            // Escapes decode to bytes and other characters to their UTF-8 bytes, so a multi-byte
            // escape such as %C3%A9 becomes one character.
            if (c == '%' && i + 2 < reference.length() && Character.digit(reference.charAt(i + 1), 16) >= 0
                    && Character.digit(reference.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(reference.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        // For example, %3Cimg1%3E becomes img1, the form compared with Content-IDs.
        return new String(out.toByteArray(), StandardCharsets.UTF_8).replace("<", "").replace(">", "");
    }

    private static String attribute(String tag, String name) {
        // The name must follow whitespace, so goomoji does not match data-goomoji. The value may
        // be double-quoted, single-quoted or bare, and the first occurrence wins.
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
                Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
