package com.brivirix.hd3.domain.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of one request's connection, by name (see NxConnectionParams).
 */
public class NxHttpParams {
    /**
     * Values may be of any type. A name never set reads as null, and setting it again replaces the
     * value.
     */
    private final Map<String, Object> mParams = new HashMap<>();

    public void setParameter(String name, Object value) {
        mParams.put(name, value);
    }

    public Object getParameter(String name) {
        return mParams.get(name);
    }
}
