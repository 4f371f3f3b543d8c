/*
 * Builds Fetch requests for four kinds of target and reads a Fetch from an ItemOperations reply.
 * Each public constructor fixes the store: MAILBOX for mailbox items, search results and
 * attachments, and DOCUMENT_LIBRARY for link ids. It then hands one target plus options to the
 * private constructor, with status and properties null. createInstance does the reverse: store,
 * link id, file reference, options and the protection flag are null, and it fills status, the
 * item's ids and its properties from the reply. Public fields expose what a reply gives, and
 * status is read through getStatus().
 */
package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ServerIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.FileReferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RemoveRightsManagementProtectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.LongIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Fetch: the request names an item (collection and server id, or a search result's long id), an
 * attachment (file reference) or a document library item (link id) with the options to fetch it
 * with; the reply gives a status, the item's ids and its properties.
 */
public class FetchElement extends TopLevelElement {

    public final CollectionIdElement mCollectionId;
    public final ServerIdElement mServerId;
    public final LongIdElement mLongId;
    public final PropertiesElement mProperties;
    /**
     * Store, link id, file reference, options and the protection flag are request-only and have no
     * getter.
     */
    private final StoreElement mStore;
    private final LinkIdElement mLinkId;
    private final FileReferenceElement mFileReference;
    private final OptionsElement mOptions;
    private final RemoveRightsManagementProtectionElement mRemoveRightsManagementProtection;
    private final StatusElement mStatus;

    /**
     * Targets a mailbox item by collection and server id; long id, link id and file reference stay
     * null.
     */
    public FetchElement(CollectionIdElement collectionId, ServerIdElement serverId, OptionsElement options) {
        this(StoreElement.MAILBOX, collectionId, serverId, null, null, null, options, null, null, null);
    }

    /** Fetches a mailbox item and asks the server to remove its rights management protection. */
    public FetchElement(CollectionIdElement collectionId, ServerIdElement serverId, OptionsElement options,
                        RemoveRightsManagementProtectionElement removeProtection) {
        this(StoreElement.MAILBOX, collectionId, serverId, null, null, null, options, removeProtection,
                null, null);
    }

    /**
     * Targets a search result by long id, so collection and server id stay null.
     */
    public FetchElement(LongIdElement longId, OptionsElement options) {
        this(StoreElement.MAILBOX, null, null, longId, null, null, options, null, null, null);
    }

    /** Fetches a search result and asks the server to remove its rights management protection. */
    public FetchElement(LongIdElement longId, OptionsElement options,
                        RemoveRightsManagementProtectionElement removeProtection) {
        this(StoreElement.MAILBOX, null, null, longId, null, null, options, removeProtection, null, null);
    }

    /**
     * Targets an attachment by file reference. The store is still MAILBOX, and the options come
     * first in this signature but land in the same slot as in the other constructors.
     */
    public FetchElement(OptionsElement options, FileReferenceElement fileReference) {
        this(StoreElement.MAILBOX, null, null, null, null, fileReference, options, null, null, null);
    }

    /**
     * Targets a document library item; this is the only constructor that picks DOCUMENT_LIBRARY.
     */
    public FetchElement(LinkIdElement linkId, OptionsElement options) {
        this(StoreElement.DOCUMENT_LIBRARY, null, null, null, linkId, null, options, null, null, null);
    }

    private FetchElement(StoreElement store, CollectionIdElement collectionId, ServerIdElement serverId,
                         LongIdElement longId, LinkIdElement linkId, FileReferenceElement fileReference,
                         OptionsElement options, RemoveRightsManagementProtectionElement removeProtection,
                         StatusElement status, PropertiesElement properties) {
        super("ItemOperations:", "Fetch");
        mStore = store;
        mCollectionId = collectionId;
        mServerId = serverId;
        mLongId = longId;
        mLinkId = linkId;
        mFileReference = fileReference;
        mOptions = options;
        mRemoveRightsManagementProtection = removeProtection;
        mStatus = status;
        mProperties = properties;
    }

    /** The status of this fetch in a reply; null in a request. */
    public StatusElement getStatus() {
        return mStatus;
    }

    @Override
    protected Object[] children() {
        // Status leads the array and properties close it, with the request-only slots in between.
        // On a parsed reply, the store, link id, file reference, options and protection slots are
        // null.
        return new Object[]{mStatus, mStore, mCollectionId, mServerId, mLinkId, mLongId, mFileReference,
                mOptions, mRemoveRightsManagementProtection, mProperties};
    }

    public static FetchElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // A null element gives null. The store is passed as null rather than read from the reply,
        // while the long id is read, so a search-result fetch comes back with its long id set.
        return new FetchElement(null,
                CollectionIdElement.createInstance(child(e, "CollectionId")),
                ServerIdElement.createInstance(child(e, "ServerId")),
                LongIdElement.createInstance(child(e, "LongId")),
                null, null, null, null,
                StatusElement.createInstance(child(e, "Status")),
                PropertiesElement.createInstance(child(e, "Properties")));
    }
}
