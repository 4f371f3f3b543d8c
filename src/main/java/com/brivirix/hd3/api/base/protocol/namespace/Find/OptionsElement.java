package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The options of a Find: the range of results and whether to look in subfolders (null for no).
 */
public class OptionsElement extends TopLevelElement {

    public final RangeElement mRange;
    public final DeepTraversalElement mDeepTraversal;

    private OptionsElement(RangeElement range, DeepTraversalElement deepTraversal) {
        super("Find:", "Options");
        mRange = range;
        mDeepTraversal = deepTraversal;
    }

    /**
     * Pass null for deepTraversal to search only the given folder; its presence alone asks for
     * subfolders, as it has no content.
     */
    public static OptionsElement createInstance(RangeElement range, DeepTraversalElement deepTraversal) {
        return new OptionsElement(range, deepTraversal);
    }

    @Override
    protected Object[] children() {
        return new Object[]{mRange, mDeepTraversal};
    }
}
