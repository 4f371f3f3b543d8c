package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.model.EASVersion;

import org.kxml2.kdom.Element;

/**
 * Sync: the request carries the collections to sync; the reply a status when the whole request
 * failed, the limit the server accepts when it refused a value, and the collections. The reply
 * also keeps the body format and size the request asked for, for whoever reads its items.
 */
public class SyncElement extends TopLevelElement {

    /**
     * Set only in a reply, and only when the whole request failed; null in a request.
     */
    public final StatusElement mStatus;
    public final LimitElement mLimit;
    public final WaitElement mWait;
    public final CollectionsElement mCollections;
    /** The body type the request asked for ("1", "2", "4"), or null. */
    public final String mRequestedBodyType;
    /** The body size the request asked for (bytes, or a MIMETruncation value for MIME), or -1. */
    public final int mRequestedBodySize;

    private SyncElement(StatusElement status, LimitElement limit, WaitElement wait, CollectionsElement collections,
                        String requestedBodyType, int requestedBodySize) {
        super("AirSync:", "Sync");
        mStatus = status;
        mLimit = limit;
        mWait = wait;
        mCollections = collections;
        mRequestedBodyType = requestedBodyType;
        mRequestedBodySize = requestedBodySize;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mLimit, mCollections, mWait};
    }

    /** Writes the request for that version, which decides whether a Collection names its Class. */
    @Override
    public StringBuilder makeupRequestXML(StringBuilder out, EASVersion version) {
        // Each collection learns the version before the base class writes it, because a Collection
        // decides from the version whether it names its Class. Moving this after the super call
        // would write them with the version left from an earlier request.
        if (mCollections != null && mCollections.mCollection != null) {
            for (CollectionElement collection : mCollections.mCollection) {
                if (collection != null) {
                    // This changes the collection itself, so a collection shared by two requests
                    // keeps the last version.
                    collection.mVersion = version;
                }
            }
        }
        return super.makeupRequestXML(out, version);
    }

    /** A request for those collections. */
    public static SyncElement createInstance(CollectionElement[] collections) {
        // A request carries no status, limit, wait or body preference: null, and -1 for the size.
        return new SyncElement(null, null, null, new CollectionsElement(collections), null, -1);
    }

    /**
     * Reads a Sync reply.
     *
     * @param klass             the class the request asked for, for collections and items that
     *                          don't name theirs
     * @param requestedBodyType the body type the request asked for, or null
     * @param requestedBodySize the body size the request asked for, or -1
     */
    public static SyncElement createInstance(Element e, ClassElement klass, String requestedBodyType,
                                             int requestedBodySize) throws EASResponseException {
        // The root's name is checked before any child is read.
        requireName(e, "Sync");
        return new SyncElement(StatusElement.createInstance(child(e, "Status")),
                LimitElement.createInstance(child(e, "Limit")),
                WaitElement.createInstance(child(e, "Wait")),
                CollectionsElement.createInstance(child(e, "Collections"), klass),
                requestedBodyType, requestedBodySize);
    }

    /**
     * The status of that collection in a reply: the Sync's own status when the whole request
     * failed, else the status of the collection with that id (of the only collection, when the
     * server named none); null when there is none.
     */
    public static StatusElement getStatus(SyncElement sync, CollectionIdElement collectionId) {
        if (sync == null) {
            return null;
        }
        // A Sync-level status wins over every collection's, even when the collection is present.
        if (sync.mStatus != null) {
            return sync.mStatus;
        }
        if (sync.mCollections == null || sync.mCollections.mCollection == null) {
            return null;
        }
        CollectionElement[] collections = sync.mCollections.mCollection;
        for (CollectionElement collection : collections) {
            // Ids are compared by their text. A null id never matches, so only the fallback below
            // can answer it.
            if (collection.mCollectionId != null && collectionId != null
                    && collection.mCollectionId.value().equals(collectionId.value())) {
                return collection.mStatus;
            }
        }
        // With one unnamed collection, its status answers for any id. With two or more, an
        // unmatched id gives null.
        if (collections.length == 1 && collections[0].mCollectionId == null) {
            return collections[0].mStatus;
        }
        return null;
    }
}
