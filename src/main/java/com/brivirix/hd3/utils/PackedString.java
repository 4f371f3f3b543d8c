package com.brivirix.hd3.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string values packed into one string, as "KEY=value;KEY=value". A '\', ';' or '=' inside a
 * key or a value is written with a '\' in front, so every value comes back as it was put. A
 * null value is not stored; get() returns null for a key that is not there.
 */
public class PackedString {

    private static final char ESCAPE = '\\';
    private static final char SEPARATOR = ';';
    private static final char ASSIGN = '=';

    private final Map<String, String> mValues = new LinkedHashMap<>();

    public PackedString() {
    }

    /**
     * Reads a packed string; null or empty gives no values. An entry without '=' is a key with
     * an empty value.
     */
    public PackedString(String packed) {
        if (packed == null) {
            return;
        }
        StringBuilder key = new StringBuilder();
        // null means no '=' has come yet, which tells "key" apart from "key=".
        StringBuilder value = null;
        StringBuilder current = key;
        int length = packed.length();
        for (int i = 0; i < length; i++) {
            char c = packed.charAt(i);
            // A '\' at the very end has nothing to escape and is kept as a plain character.
            if (c == ESCAPE && i + 1 < length) {
                current.append(packed.charAt(++i));
            } else if (c == SEPARATOR) {
                store(key, value);
                key = new StringBuilder();
                value = null;
                current = key;
            } else if (c == ASSIGN && value == null) {
                // Only the first unescaped '=' splits, so "a=b=c" gives key "a" with value "b=c".
                value = new StringBuilder();
                current = value;
            } else {
                current.append(c);
            }
        }
        // The last entry has no ';' after it.
        store(key, value);
    }

    private void store(StringBuilder key, StringBuilder value) {
        // An empty entry, as in ";;", is skipped. "=x" is kept as key "" with value "x".
        if (key.length() > 0 || value != null) {
            // A repeated key keeps its last value, at the place where the key first came.
            mValues.put(key.toString(), value == null ? "" : value.toString());
        }
    }

    public String get(String key) {
        return mValues.get(key);
    }

    /** Sets a value; null removes the key. */
    public void put(String key, String value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    /** The packed form, which the String constructor reads back. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mValues.entrySet()) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            escape(sb, entry.getKey());
            sb.append(ASSIGN);
            escape(sb, entry.getValue());
        }
        return sb.toString();
    }

    private static void escape(StringBuilder sb, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The key is escaped too, so a key holding ';' or '=' reads back whole.
            if (c == ESCAPE || c == SEPARATOR || c == ASSIGN) {
                sb.append(ESCAPE);
            }
            sb.append(c);
        }
    }
}
