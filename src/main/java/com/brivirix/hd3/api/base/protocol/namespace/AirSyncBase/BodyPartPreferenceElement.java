package com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * A format the client accepts for the body part of a message (the part a conversation shows,
 * EAS 14.1), with its truncation size, AllOrNone and the length of a preview.
 */
public class BodyPartPreferenceElement extends TopLevelElement {

    private final TypeElement mType;
    private final IntegerElement mTruncationSize;
    private final IntegerElement mAllOrNone;
    private final IntegerElement mPreview;

    private BodyPartPreferenceElement(TypeElement type, IntegerElement truncationSize, IntegerElement allOrNone,
                                      IntegerElement preview) {
        super("AirSyncBase:", "BodyPartPreference");
        mType = type;
        mTruncationSize = truncationSize;
        mAllOrNone = allOrNone;
        mPreview = preview;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mType, mTruncationSize, mAllOrNone, mPreview};
    }

    /**
     * @param type           a TypeElement value (2 HTML for a body part)
     * @param truncationSize bytes to truncate the part at; null leaves it out
     * @param allOrNone      1 to get no part when it is larger than the size; null leaves it out
     * @param preview        characters of plain text preview (0 to 255); null leaves it out
     */
    public static BodyPartPreferenceElement createInstance(int type, Integer truncationSize, Integer allOrNone,
                                                           Integer preview) {
        // Unlike BodyPreferenceElement, a negative truncation size is sent as given.
        return new BodyPartPreferenceElement(TypeElement.getInstance(String.valueOf(type)),
                BodyPreferenceElement.number("TruncationSize", truncationSize),
                BodyPreferenceElement.number("AllOrNone", allOrNone),
                BodyPreferenceElement.number("Preview", preview));
    }
}
