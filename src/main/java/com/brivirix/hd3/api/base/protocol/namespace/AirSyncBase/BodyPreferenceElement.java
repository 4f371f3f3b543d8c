package com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * A body format the client accepts, with the size to truncate it at and whether a body too large
 * is sent at all (AllOrNone); a request sends them in its order of preference.
 */
public class BodyPreferenceElement extends TopLevelElement {

    private final TypeElement mType;
    private final IntegerElement mTruncationSize;
    private final IntegerElement mAllOrNone;

    private BodyPreferenceElement(TypeElement type, IntegerElement truncationSize, IntegerElement allOrNone) {
        super("AirSyncBase:", "BodyPreference");
        mType = type;
        mTruncationSize = truncationSize;
        mAllOrNone = allOrNone;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mType, mTruncationSize, mAllOrNone};
    }

    /**
     * @param type           a TypeElement value (1 plain text, 2 HTML, 3 RTF, 4 MIME)
     * @param truncationSize bytes to truncate the body at; null or a negative size (no
     *                       truncation) leaves it out
     * @param allOrNone      1 to get no body when it is larger than the size, 0 to get it
     *                       truncated; null leaves it out
     */
    public static BodyPreferenceElement createInstance(int type, Integer truncationSize, Integer allOrNone) {
        // For example, a truncation size of -1 sends no TruncationSize, so the body is not
        // truncated.
        return new BodyPreferenceElement(TypeElement.getInstance(String.valueOf(type)),
                number("TruncationSize", truncationSize == null || truncationSize < 0 ? null : truncationSize),
                number("AllOrNone", allOrNone));
    }

    /**
     * A null value gives no element. Both preference classes use this.
     */
    static IntegerElement number(String name, Integer value) {
        return value == null ? null : new IntegerElement("AirSyncBase:", name, value) {
        };
    }
}
