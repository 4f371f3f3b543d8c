// Stand-in for the mail program's common string helpers, which no registry serves: only the
// members this project calls.
package com.google.android.mail.common.base;

public final class Strings {

    private Strings() {
    }

    /** Null-safe; two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Replaces each line break (CRLF, CR or LF) with the given text. */
    public static String replaceCRLF(String text, String replacement) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("\r\n|\r|\n", replacement);
    }

    /** Escapes plain text for HTML and turns its line breaks into br tags. */
    public static String textToHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\r':
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    out.append("<br>");
                    break;
                case '\n': out.append("<br>"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
