/*
 * Holds one GetItemEstimate collection for both directions. Each public constructor builds one
 * request shape: one with class and filter type, the other with conversation mode and options.
 * createInstance reads a reply Collection and fills only the collection id and the estimate. Every
 * field is final, and the fields a given path doesn't use stay null.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.FilterTypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * A collection to estimate. Below 14.0 the request carries Class, SyncKey, CollectionId and
 * FilterType; from 14.0 SyncKey, CollectionId, ConversationMode and Options. In a reply it gives
 * the collection id and its estimate.
 */
public class CollectionElement extends TopLevelElement {

    public final ClassElement mClass;
    public final SyncKeyElement mSyncKey;
    public final CollectionIdElement mCollectionId;
    /** AirSync's ConversationMode, or null. */
    public final TopLevelElement mConversationMode;
    public final FilterTypeElement mFilterType;
    public final OptionsElement[] mOptions;
    public final EstimateElement mEstimate;

    /**
     * Leaves conversation mode, options and estimate null.
     */
    public CollectionElement(ClassElement klass, SyncKeyElement syncKey, CollectionIdElement collectionId,
                             FilterTypeElement filterType) {
        this(klass, syncKey, collectionId, null, filterType, null, null);
    }

    /**
     * @param conversationMode AirSync's ConversationMode element, or null
     */
    public CollectionElement(SyncKeyElement syncKey, CollectionIdElement collectionId,
                             TopLevelElement conversationMode, OptionsElement[] options) {
        // Leaves class, filter type and estimate null; options may hold several OptionsElement
        // entries.
        this(null, syncKey, collectionId, conversationMode, null, options, null);
    }

    private CollectionElement(ClassElement klass, SyncKeyElement syncKey, CollectionIdElement collectionId,
                              TopLevelElement conversationMode, FilterTypeElement filterType,
                              OptionsElement[] options, EstimateElement estimate) {
        super("GetItemEstimate:", "Collection");
        mClass = klass;
        mSyncKey = syncKey;
        mCollectionId = collectionId;
        mConversationMode = conversationMode;
        mFilterType = filterType;
        mOptions = options;
        mEstimate = estimate;
    }

    @Override
    protected Object[] children() {
        // All seven slots are listed in one fixed order, Class first and Estimate last, with
        // mOptions as a single array entry.
        return new Object[]{mClass, mSyncKey, mCollectionId, mConversationMode, mFilterType, mOptions, mEstimate};
    }

    /**
     * A null element gives null. A reply's other children are not read, so the request fields stay
     * null on a parsed object.
     */
    public static CollectionElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        return new CollectionElement(null, null,
                CollectionIdElement.createInstance(child(e, "CollectionId")), null, null, null,
                EstimateElement.createInstance(child(e, "Estimate")));
    }
}
