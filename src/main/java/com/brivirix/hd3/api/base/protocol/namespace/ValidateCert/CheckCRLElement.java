package com.brivirix.hd3.api.base.protocol.namespace.ValidateCert;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

/**
 * 1 when the server is to check the certificates' revocation lists, else 0.
 */
public class CheckCRLElement extends IntegerElement {

    /**
     * Any int is accepted; only 0 and 1 carry a meaning.
     */
    public CheckCRLElement(int value) {
        super("ValidateCert:", "CheckCRL", value);
    }
}
