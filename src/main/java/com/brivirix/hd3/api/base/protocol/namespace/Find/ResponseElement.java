package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The reply part of a Find: the results of the range asked for (empty when none), the range
 * returned and the total number of matches.
 */
public class ResponseElement extends TopLevelElement {

    public final ResultElement[] mResult;
    public final RangeElement mRange;
    public final TotalElement mTotal;

    private ResponseElement(ResultElement[] result, RangeElement range, TotalElement total) {
        super("Find:", "Response");
        mResult = result;
        mRange = range;
        mTotal = total;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mResult, mRange, mTotal};
    }

    /**
     * A missing Response gives null; a missing Range or Total gives a null field.
     */
    public static ResponseElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // mResult is never null: no Result children give an empty array, so callers can loop
        // without a check.
        ResultElement[] result = each(e, "Result", ResultElement::createInstance, ResultElement[]::new);
        return new ResponseElement(result != null ? result : new ResultElement[0],
                RangeElement.createInstance(child(e, "Range")),
                TotalElement.createInstance(child(e, "Total")));
    }
}
