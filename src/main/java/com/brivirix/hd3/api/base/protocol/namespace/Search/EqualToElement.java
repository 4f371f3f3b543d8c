package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * A condition of a document library search: the item whose link id equals the value.
 */
public class EqualToElement extends TopLevelElement {

    public final LinkIdElement mLinkId;
    public final ValueElement mValue;

    /**
     * The link id, the property compared, comes before the value among the children.
     */
    public EqualToElement(LinkIdElement linkId, ValueElement value) {
        super("Search:", "EqualTo");
        mLinkId = linkId;
        mValue = value;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mLinkId, mValue};
    }
}
