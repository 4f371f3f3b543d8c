package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * Whether items the client deletes are moved to the Deleted Items folder: an empty tag says yes,
 * "0" deletes them for good.
 */
public class DeletesAsMovesElement extends TopLevelElement {

    /**
     * Null text gives the empty tag that means yes, and "0" means no. createInstance only ever
     * returns these two instances.
     */
    private static final DeletesAsMovesElement TRUE = new DeletesAsMovesElement(null);
    private static final DeletesAsMovesElement FALSE = new DeletesAsMovesElement("0");

    private final String mValue;

    private DeletesAsMovesElement(String value) {
        super("AirSync:", "DeletesAsMoves");
        mValue = value;
    }

    @Override
    protected String text() {
        return mValue;
    }

    public static DeletesAsMovesElement createInstance(boolean deletesAsMoves) {
        return deletesAsMoves ? TRUE : FALSE;
    }
}
