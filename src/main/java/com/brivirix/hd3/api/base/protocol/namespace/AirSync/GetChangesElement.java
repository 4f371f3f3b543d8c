package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * Whether the server sends the collection's changes with a Sync: an empty tag asks for them,
 * "0" asks for none (only the results of what the client sent).
 */
public class GetChangesElement extends TopLevelElement {

    /**
     * Null text gives the empty tag that asks for changes, and "0" asks for none. createInstance
     * only returns these two instances.
     */
    private static final GetChangesElement TRUE = new GetChangesElement(null);
    private static final GetChangesElement FALSE = new GetChangesElement("0");

    private final String mValue;

    private GetChangesElement(String value) {
        super("AirSync:", "GetChanges");
        mValue = value;
    }

    @Override
    protected String text() {
        return mValue;
    }

    public static GetChangesElement createInstance(boolean getChanges) {
        return getChanges ? TRUE : FALSE;
    }
}
