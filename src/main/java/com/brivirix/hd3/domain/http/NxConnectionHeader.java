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

    @Override
    public String toString() {
        return mName + ": " + mValue;
    }
}
