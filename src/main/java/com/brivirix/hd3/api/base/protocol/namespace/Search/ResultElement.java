package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * One item found by a search: for the mailbox its class, long id and folder, and for every store
 * its properties (null when the server sent none).
 */
public class ResultElement extends TopLevelElement {

    /**
     * Class, long id and collection id are parsed the same way whatever the store.
     */
    public final ClassElement mClass;
    public final LongIdElement mLongId;
    public final CollectionIdElement mCollectionId;
    public final PropertiesElement mProperties;

    /**
     * The parameter is named clazz because class is a reserved word in Java.
     */
    private ResultElement(ClassElement clazz, LongIdElement longId, CollectionIdElement collectionId,
                          PropertiesElement properties) {
        super("Search:", "Result");
        mClass = clazz;
        mLongId = longId;
        mCollectionId = collectionId;
        mProperties = properties;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mClass, mLongId, mCollectionId, mProperties};
    }

    /**
     * @param name the store that the request searched
     */
    public static ResultElement createInstance(NameElement name, Element e) {
        if (e == null) {
            return null;
        }
        // Only the properties need the store name, since the reply doesn't say which code page
        // they use.
        return new ResultElement(
                ClassElement.createInstance(child(e, "Class")),
                LongIdElement.createInstance(child(e, "LongId")),
                CollectionIdElement.createInstance(child(e, "CollectionId")),
                PropertiesElement.createInstance(name, child(e, "Properties")));
    }
}
