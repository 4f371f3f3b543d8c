package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * What a mailbox Find looks for: the class of the items, the folder (null for all of them) and
 * the query text.
 */
public class QueryElement extends TopLevelElement {

    public final ClassElement mClass;
    public final CollectionIdElement mCollectionId;
    public final FreeTextElement mFreeText;

    /**
     * Named clazz because class is a Java keyword.
     */
    private QueryElement(ClassElement clazz, CollectionIdElement collectionId, FreeTextElement freeText) {
        super("Find:", "Query");
        mClass = clazz;
        mCollectionId = collectionId;
        mFreeText = freeText;
    }

    /**
     * A null collectionId searches every folder; the free text carries the actual query, e.g. a
     * date range joined with words.
     */
    public static QueryElement createInstance(ClassElement clazz, CollectionIdElement collectionId,
                                              FreeTextElement freeText) {
        return new QueryElement(clazz, collectionId, freeText);
    }

    @Override
    protected Object[] children() {
        return new Object[]{mClass, mCollectionId, mFreeText};
    }
}
