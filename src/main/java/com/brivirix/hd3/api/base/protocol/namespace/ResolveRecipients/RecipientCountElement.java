package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * The number of recipients that a name resolved to, or that own the certificates returned.
 */
public class RecipientCountElement extends IntegerElement {

    private RecipientCountElement(String value) {
        super("ResolveRecipients:", "RecipientCount", value);
    }

    public static RecipientCountElement createInstance(Element e) {
        // Counts resolved recipients in a Response and certificate owners in Certificates; the
        // text is passed on unparsed.
        return e == null ? null : new RecipientCountElement(text(e));
    }
}
