package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;

/**
 * Option of Move: also move the conversation's future messages.
 */
public class MoveAlwaysElement extends EmptyElement {

    private MoveAlwaysElement() {
        super("ItemOperations:", "MoveAlways");
    }

    /**
     * Has no text; its presence alone sets the option.
     */
    public static MoveAlwaysElement createInstance() {
        return new MoveAlwaysElement();
    }
}
