/*
 * Encodes each name and value with URLEncoder in the given charset, ISO-8859-1 by default, and
 * stores the result's bytes in that same charset with a content type naming it.
 */
package com.brivirix.hd3.api.base.http;

import com.brivirix.hd3.domain.http.NxNameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A form body (application/x-www-form-urlencoded): name=value pairs joined by '&amp;'.
 */
public class NxURLEncodedFormEntity extends NxByteArrayEntity {

    public NxURLEncodedFormEntity(List<NxNameValuePair> params) throws UnsupportedEncodingException {
        this(params, "ISO-8859-1");
    }

    /**
     * An unknown charset name fails in URLEncoder or getBytes with UnsupportedEncodingException,
     * so no entity is made.
     */
    public NxURLEncodedFormEntity(List<NxNameValuePair> params, String charset) throws UnsupportedEncodingException {
        super(format(params, charset).getBytes(charset), "application/x-www-form-urlencoded; charset=" + charset);
    }

    private static String format(List<NxNameValuePair> params, String charset) throws UnsupportedEncodingException {
        StringBuilder out = new StringBuilder();
        for (NxNameValuePair pair : params) {
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(URLEncoder.encode(pair.getName(), charset));
            // A null value writes the name alone, so pairs a=1 and b with null give a=1&b.
            if (pair.getValue() != null) {
                out.append('=').append(URLEncoder.encode(pair.getValue(), charset));
            }
        }
        return out.toString();
    }
}
