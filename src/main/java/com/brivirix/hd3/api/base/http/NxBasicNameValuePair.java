/*
 * Holds a fixed name and value, the pairs NxURLEncodedFormEntity encodes; a null value is kept,
 * and that encoder then writes the name alone.
 */
package com.brivirix.hd3.api.base.http;

import com.brivirix.hd3.domain.http.NxNameValuePair;

/**
 * A name and its value.
 */
public class NxBasicNameValuePair implements NxNameValuePair {
    private final String mName;
    private final String mValue;

    public NxBasicNameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getValue() {
        return mValue;
    }
}
