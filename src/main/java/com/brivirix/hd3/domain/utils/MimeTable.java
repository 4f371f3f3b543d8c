package com.brivirix.hd3.domain.utils;

import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * MIME types of attachments: by the file name's extension, by the leading bytes of the content
 * for an untyped download, and the matching of a type against a pattern such as {@code image/*}.
 */
public final class MimeTable {

    private static final String OCTET_STREAM = "application/octet-stream";

    private static final String OOXML = "application/vnd.openxmlformats-officedocument.";
    private static final String ODF = "application/vnd.oasis.opendocument.";

    /** Pairs of extension and type. */
    private static final String[] TABLE = {
            "txt", "text/plain", "log", "text/plain", "htm", "text/html", "html", "text/html",
            "css", "text/css", "csv", "text/csv", "xml", "text/xml", "rtf", "application/rtf",
            "ics", "text/calendar", "vcs", "text/x-vcalendar", "vcf", "text/x-vcard",
            "eml", "message/rfc822", "msg", "application/vnd.ms-outlook", "json", "application/json",
            "pdf", "application/pdf", "doc", "application/msword", "dot", "application/msword",
            "docx", OOXML + "wordprocessingml.document", "dotx", OOXML + "wordprocessingml.template",
            "xls", "application/vnd.ms-excel", "xlsx", OOXML + "spreadsheetml.sheet",
            "ppt", "application/vnd.ms-powerpoint", "pps", "application/vnd.ms-powerpoint",
            "pptx", OOXML + "presentationml.presentation", "ppsx", OOXML + "presentationml.slideshow",
            "odt", ODF + "text", "ods", ODF + "spreadsheet", "odp", ODF + "presentation",
            "hwp", "application/x-hwp", "zip", "application/zip", "rar", "application/x-rar-compressed",
            "7z", "application/x-7z-compressed", "gz", "application/gzip", "tar", "application/x-tar",
            "apk", "application/vnd.android.package-archive", "p7s", "application/pkcs7-signature",
            "p7m", "application/pkcs7-mime", "cer", "application/pkix-cert", "p12", "application/x-pkcs12",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "jpe", "image/jpeg", "png", "image/png",
            "gif", "image/gif", "bmp", "image/bmp", "tif", "image/tiff", "tiff", "image/tiff",
            "webp", "image/webp", "heic", "image/heic", "svg", "image/svg+xml", "ico", "image/x-icon",
            "mp3", "audio/mpeg", "m4a", "audio/mp4", "wav", "audio/x-wav", "amr", "audio/amr",
            "ogg", "audio/ogg", "aac", "audio/aac", "mid", "audio/midi", "midi", "audio/midi",
            "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "avi", "video/x-msvideo",
            "mov", "video/quicktime", "wmv", "video/x-ms-wmv", "mkv", "video/x-matroska", "webm", "video/webm",
    };

    private static final Map<String, String> BY_EXTENSION = new HashMap<>();

    static {
        for (int i = 0; i < TABLE.length; i += 2) {
            BY_EXTENSION.put(TABLE[i], TABLE[i + 1]);
        }
    }

    private MimeTable() {
    }

    /** The type of a file name by its extension, application/octet-stream when unknown. */
    public static String getMimeType(String fileName) {
        String type = byExtension(fileName);
        return type == null ? OCTET_STREAM : type;
    }

    /**
     * The type to store for an attachment: the given content type (without parameters, lower case)
     * unless it is missing or application/octet-stream, in which case the file name decides.
     */
    public static String getMimeType(String contentType, String fileName) {
        String base = baseType(contentType);
        if (base.isEmpty() || base.equals(OCTET_STREAM)) {
            return getMimeType(fileName);
        }
        return base;
    }

    /**
     * Whether the type matches the pattern, ignoring case and parameters; a {@code *} in the
     * pattern matches anything (so {@code image/*} matches every image type).
     */
    public static boolean mimeTypeMatches(String mimeType, String pattern) {
        if (mimeType == null || pattern == null) {
            return false;
        }
        String regex = ("\\Q" + baseType(pattern) + "\\E").replace("*", "\\E.*\\Q");
        return Pattern.matches(regex, baseType(mimeType));
    }

    /**
     * Names the type of a downloaded file from its first bytes (PDF, images, Office and ZIP
     * containers, archives, audio and video); containers whose format several types share are
     * told apart by the file name. Returns the given type when the bytes say nothing.
     */
    public static String getContentTypeByMagicCode(String contentType, IFile file, String fileName) {
        byte[] head = new byte[16];
        int n = 0;
        try (InputStream in = file.newBufferedInputStream()) {
            for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) {
                n += r;
            }
        } catch (IOException e) {
            return contentType;
        }
        String ascii = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        String named = byExtension(fileName);
        if (ascii.startsWith("%PDF")) {
            return "application/pdf";
        } else if (ascii.startsWith("\u0089PNG")) {
            return "image/png";
        } else if (ascii.startsWith("\u00ff\u00d8\u00ff")) {
            return "image/jpeg";
        } else if (ascii.startsWith("GIF8")) {
            return "image/gif";
        } else if (ascii.startsWith("II*\u0000") || ascii.startsWith("MM\u0000*")) {
            return "image/tiff";
        } else if (ascii.startsWith("BM") && n >= 14) {
            return "image/bmp";
        } else if (ascii.startsWith("{\\rtf")) {
            return "application/rtf";
        } else if (ascii.startsWith("PK\u0003\u0004")) {
            return named != null && (named.startsWith(OOXML) || named.startsWith(ODF)
                    || named.equals("application/vnd.android.package-archive")) ? named : "application/zip";
        } else if (ascii.startsWith("\u00d0\u00cf\u0011\u00e0\u00a1\u00b1\u001a\u00e1")) {
            return named != null && (named.startsWith("application/vnd.ms-") || named.equals("application/msword")
                    || named.equals("application/x-hwp")) ? named : contentType;
        } else if (ascii.startsWith("Rar!")) {
            return "application/x-rar-compressed";
        } else if (ascii.startsWith("7z\u00bc\u00af\u0027\u001c")) {
            return "application/x-7z-compressed";
        } else if (ascii.startsWith("\u001f\u008b")) {
            return "application/gzip";
        } else if (ascii.startsWith("ID3")) {
            return "audio/mpeg";
        } else if (ascii.startsWith("RIFF") && n >= 12) {
            String form = ascii.substring(8, 12);
            return form.equals("WAVE") ? "audio/x-wav" : form.equals("WEBP") ? "image/webp"
                    : form.equals("AVI ") ? "video/x-msvideo" : contentType;
        } else if (n >= 8 && ascii.startsWith("ftyp", 4)) {
            return named != null && (named.startsWith("video/") || named.startsWith("audio/") || named.equals("image/heic"))
                    ? named : "video/mp4";
        }
        return contentType;
    }

    private static String byExtension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? null : BY_EXTENSION.get(fileName.substring(dot + 1).trim().toLowerCase(Locale.ROOT));
    }

    private static String baseType(String type) {
        if (type == null) {
            return "";
        }
        int semicolon = type.indexOf(';');
        return (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.ROOT);
    }
}
