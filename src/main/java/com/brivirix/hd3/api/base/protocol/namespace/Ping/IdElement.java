package com.brivirix.hd3.api.base.protocol.namespace.Ping;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The server id of a folder to watch.
 */
public class IdElement extends StringElement {

    /**
     * Built for requests only; a reply names changed folders as Folder text.
     */
    public IdElement(String value) {
        super("Ping:", "Id", value);
    }
}
