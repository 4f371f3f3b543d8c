package com.brivirix.hd3.api.base.http;

import com.brivirix.hd3.domain.http.NxConnectionHeader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the HTTP exchanges of the commands.
 */
public final class NxConnectionUtils {

    private NxConnectionUtils() {
    }

    /** The headers as a JSON object, name to value; of repeated headers the last wins. */
    public static JSONObject convertToJson(NxConnectionHeader[] headers) {
        JSONObject json = new JSONObject();
        if (headers != null) {
            for (NxConnectionHeader header : headers) {
                // A header with a null name makes put throw JSONException. That header is skipped
                // and the rest are still added.
                try {
                    // put replaces an earlier value of the same name, so the last repeat wins.
                    json.put(header.getName(), header.getValue());
                } catch (JSONException ignore) {
                }
            }
        }
        return json;
    }
}
