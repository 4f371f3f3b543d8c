package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * What a search looks for: for a GAL search the text that names the contacts, for a mailbox or
 * document library search the conditions. Null conditions are left out.
 */
public class QueryElement extends TopLevelElement {

    /**
     * Exactly one of these is set: mText for a GAL search, mChildren for conditions. The other
     * stays null.
     */
    private final String mText;
    private final Object[] mChildren;

    /** The text of a GAL search. */
    public QueryElement(String text) {
        super("Search:", "Query");
        mText = text;
        mChildren = null;
    }

    /**
     * @param or an Or of nested conditions
     */
    public QueryElement(AndElement and, TopLevelElement or, ClassElement[] classes,
                        CollectionIdElement[] collectionIds, FreeTextElement freeText, EqualToElement equalTo,
                        GreaterThanElement greaterThan, LessThanElement lessThan) {
        super("Search:", "Query");
        mText = null;
        // This is the same order as an And's children, with Or in second place.
        mChildren = new Object[]{and, or, classes, collectionIds, freeText, equalTo, greaterThan, lessThan};
    }

    /**
     * The GAL text is the element's own text; a conditions query returns null here and carries
     * children instead.
     */
    @Override
    protected String text() {
        return mText;
    }

    @Override
    protected Object[] children() {
        return mChildren;
    }
}
