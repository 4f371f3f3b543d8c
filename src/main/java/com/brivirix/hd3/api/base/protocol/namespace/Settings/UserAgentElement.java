package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The user agent of the device's ActiveSync client.
 */
public class UserAgentElement extends StringElement {

    /**
     * The class has no reply reader; it is built for requests.
     */
    public UserAgentElement(String value) {
        super("Settings:", "UserAgent", value);
    }
}
