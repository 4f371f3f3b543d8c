package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The collections of a Sync; null when there are none.
 */
public class CollectionsElement extends TopLevelElement {

    public final CollectionElement[] mCollection;

    /**
     * Package-private, so a Collections element is built only from this package or by parsing.
     */
    CollectionsElement(CollectionElement[] collection) {
        super("AirSync:", "Collections");
        mCollection = collection;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mCollection};
    }

    /**
     * @param klass the class the request asked for, for collections that don't name theirs
     */
    public static CollectionsElement createInstance(Element e, ClassElement klass) {
        if (e == null) {
            return null;
        }
        // Every Collection falls back to the same requested class. A collection's own Class
        // overrides it only for that collection.
        return new CollectionsElement(each(e, "Collection", x -> CollectionElement.createInstance(x, klass),
                CollectionElement[]::new));
    }
}
