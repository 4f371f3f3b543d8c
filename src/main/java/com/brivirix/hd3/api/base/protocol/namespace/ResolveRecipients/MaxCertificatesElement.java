package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

/**
 * The most certificates the server returns for one recipient.
 */
public class MaxCertificatesElement extends IntegerElement {

    /**
     * Only sent in Options; this class has no parser.
     */
    public MaxCertificatesElement(int value) {
        super("ResolveRecipients:", "MaxCertificates", value);
    }
}
