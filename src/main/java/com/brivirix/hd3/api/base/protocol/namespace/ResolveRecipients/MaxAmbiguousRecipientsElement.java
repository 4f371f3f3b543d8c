package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

/**
 * The most recipients the server suggests for a name that resolves to several.
 */
public class MaxAmbiguousRecipientsElement extends IntegerElement {

    /**
     * Built only for a request; this class has no parser.
     */
    public MaxAmbiguousRecipientsElement(int value) {
        super("ResolveRecipients:", "MaxAmbiguousRecipients", value);
    }
}
