package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * An e-mail address (EMailAddress): the one a request asks about, or the user's in a reply.
 */
public class EmailAddressElement extends StringElement {

    public EmailAddressElement(String value) {
        // An address built here is for a request, so it uses the request namespace.
        this(AutoDiscoverElement.REQUEST_SCHEMA, value);
    }

    private EmailAddressElement(String namespace, String value) {
        super(namespace, "EMailAddress", value);
    }

    public static EmailAddressElement createInstance(Element e) {
        // An address read from a reply takes the response namespace.
        return e == null ? null : new EmailAddressElement(AutoDiscoverElement.RESPONSE_SCHEMA, text(e));
    }
}
