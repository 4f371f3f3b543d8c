package com.brivirix.hd3.domain.http;

/**
 * A name and its value, as a form or a query string carries them.
 */
public interface NxNameValuePair {
    /**
     * A form or query string may hold several pairs with the same name.
     */
    String getName();

    String getValue();
}
