package com.brivirix.hd3.domain.http;

/**
 * One HTTP header.
 */
public class NxConnectionHeader {
    private final String mName;
    private final String mValue;

    public NxConnectionHeader(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    /** The last of the headers with that name, in any case, or null. */
    public static NxConnectionHeader findLast(NxConnectionHeader[] headers, String name) {
        // Searched from the end, so the latest of repeated headers wins. headers must not be null
        // or hold null entries.
        for (int i = headers.length - 1; i >= 0; i--) {
            if (headers[i].getName().equalsIgnoreCase(name)) {
                return headers[i];
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return mName + ": " + mValue;
    }
}
