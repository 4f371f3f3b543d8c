package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * A condition of a mailbox search that holds when all of its children hold: the item classes and
 * folders to look in, the free text, the comparisons and the conversation. Null children are left
 * out.
 */
public class AndElement extends TopLevelElement {

    /**
     * Children keep the order given to the constructor. Which constructor was used decides whether
     * an Or or a ConversationId is present; never both.
     */
    private final Object[] mChildren;

    /**
     * @param and nested And
     * @param or  an Or of nested conditions
     */
    public AndElement(AndElement and, TopLevelElement or, ClassElement[] classes,
                      CollectionIdElement[] collectionIds, FreeTextElement freeText, EqualToElement equalTo,
                      GreaterThanElement greaterThan, LessThanElement lessThan) {
        super("Search:", "And");
        mChildren = new Object[]{and, or, classes, collectionIds, freeText, equalTo, greaterThan, lessThan};
    }

    /** The same without Or, with the conversation to look in. */
    public AndElement(AndElement and, ClassElement[] classes, CollectionIdElement[] collectionIds,
                      FreeTextElement freeText, EqualToElement equalTo, GreaterThanElement greaterThan,
                      LessThanElement lessThan, ConversationIdElement conversationId) {
        // This is the same order as the first constructor, but without the Or slot and with
        // ConversationId appended last.
        super("Search:", "And");
        mChildren = new Object[]{and, classes, collectionIds, freeText, equalTo, greaterThan, lessThan,
                conversationId};
    }

    @Override
    protected Object[] children() {
        return mChildren;
    }
}
