package com.brivirix.hd3.api.base.protocol.namespace.MoveItems;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The server id of the folder to move the item to.
 */
public class DstFldIdElement extends StringElement {

    /**
     * Built for requests only; a reply gives the new id as DstMsgId instead.
     */
    public DstFldIdElement(String value) {
        super("Move:", "DstFldId", value);
    }
}
