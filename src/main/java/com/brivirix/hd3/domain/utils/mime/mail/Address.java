package com.brivirix.hd3.domain.utils.mime.mail;

import com.brivirix.hd3.domain.utils.RFC2047;

import java.util.ArrayList;
import java.util.List;

/**
 * One mail address with its display name, read from an RFC 5322 address list (display names as
 * phrases, quoted strings or encoded words, comments, groups) and packed back into one.
 */
public class Address {

    private final String mAddress;
    private final String mPersonal;

    private Address(String address, String personal) {
        mAddress = address;
        mPersonal = personal;
    }

    public String getAddress() {
        return mAddress;
    }

    /** The display name, or the address when there is none. */
    public String toFriendly() {
        return mPersonal != null ? mPersonal : mAddress;
    }

    /**
     * Reads an address list such as {@code "Doe, John" <john@example.com>, jane@example.com (Jane)}.
     * Commas and semicolons separate addresses; the members of a group are read as addresses of
     * their own. A bare address without '@' is skipped. Never null: empty for null or empty text.
     */
    public static Address[] parse(String text) {
        List<Address> result = new ArrayList<>();
        // Null gives an empty array straight away; empty text runs the loop once on the closing
        // ',' and adds nothing, since no '@' is found.
        if (text == null) {
            return new Address[0];
        }
        StringBuilder phrase = new StringBuilder();
        StringBuilder comment = new StringBuilder();
        String angle = null;
        int length = text.length();
        // Runs one step past the end so that the last address is added without a trailing
        // separator.
        for (int i = 0; i <= length; i++) {
            // The made-up ',' at the end triggers the final add().
            char c = i < length ? text.charAt(i) : ',';
            if (c == '"') {
                int j = i + 1;
                // A quoted string runs to its closing '"', or to the end of the text when none
                // comes.
                for (; j < length && text.charAt(j) != '"'; j++) {
                    // A backslash keeps the next character as it is, so "a\"b" gives a"b.
                    if (text.charAt(j) == '\\' && j + 1 < length) {
                        j++;
                    }
                    phrase.append(text.charAt(j));
                }
                // i lands on the closing quote, so the loop's i++ steps past it.
                i = j;
            } else if (c == '(') {
                // Comments may nest: "(a (b) c)" gives "a (b) c". The outer parentheses are
                // dropped.
                int depth = 1;
                int j = i + 1;
                for (; j < length && depth > 0; j++) {
                    char d = text.charAt(j);
                    depth += d == '(' ? 1 : d == ')' ? -1 : 0;
                    if (depth > 0) {
                        comment.append(d);
                    }
                }
                // i lands on the closing ')', or on the last character when there is none. The
                // closing ',' still runs then.
                i = j - 1;
            } else if (c == '<') {
                int close = text.indexOf('>', i);
                // An unclosed '<' takes the rest of the text as the address.
                angle = text.substring(i + 1, close < 0 ? length : close).trim();
                // drop an obsolete source route: <@a,@b:user@host>
                if (angle.startsWith("@") && angle.indexOf(':') > 0) {
                    angle = angle.substring(angle.indexOf(':') + 1);
                }
                i = close < 0 ? length - 1 : close;
            } else if (c == ':' && angle == null) {
                // a group's name
                phrase.setLength(0);
                comment.setLength(0);
            } else if (c == ',' || c == ';') {
                // Quotes, comments and angle parts are taken whole above, so a ',' or ';' inside
                // them never ends an address. A group's closing ';' ends its last member.
                add(result, phrase.toString().trim(), comment.toString().trim(), angle);
                phrase.setLength(0);
                comment.setLength(0);
                angle = null;
            } else {
                phrase.append(c);
            }
        }
        return result.toArray(new Address[0]);
    }

    private static void add(List<Address> result, String phrase, String comment, String angle) {
        String address;
        String personal;
        if (angle != null) {
            address = angle;
            // The phrase wins over a comment; its runs of whitespace become one space.
            personal = phrase.isEmpty() ? comment : phrase.replaceAll("\\s+", " ");
        } else {
            address = phrase.replaceAll("\\s+", "");
            personal = comment;
            if (address.indexOf('@') < 0) {
                return;
            }
        }
        // "<>" gives an empty address, which is skipped.
        if (address.isEmpty()) {
            return;
        }
        personal = RFC2047.decodeText(personal, false);
        // A name that decodes to empty is stored as null, so toFriendly() falls back to the
        // address.
        result.add(new Address(address, personal.isEmpty() ? null : personal));
    }

    /**
     * The addresses as one RFC 5322 address list (display names quoted), which {@link #parse}
     * reads back; null when there are none.
     */
    public static String pack(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (Address address : addresses) {
            if (out.length() > 0) {
                out.append(", ");
            }
            if (address.mPersonal != null) {
                // Backslashes are doubled before quotes are escaped. The other order would double
                // the backslash put in front of each quote.
                out.append('"').append(address.mPersonal.replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\" <").append(address.mAddress).append('>');
            } else {
                out.append(address.mAddress);
            }
        }
        return out.toString();
    }
}
