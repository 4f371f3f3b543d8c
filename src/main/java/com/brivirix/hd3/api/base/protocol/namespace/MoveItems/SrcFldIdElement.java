package com.brivirix.hd3.api.base.protocol.namespace.MoveItems;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The server id of the folder the item is in.
 */
public class SrcFldIdElement extends StringElement {

    /**
     * Built for requests only; a reply names the item by SrcMsgId alone.
     */
    public SrcFldIdElement(String value) {
        super("Move:", "SrcFldId", value);
    }
}
