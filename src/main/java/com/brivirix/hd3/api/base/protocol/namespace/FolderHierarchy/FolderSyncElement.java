/*
 * Carries a FolderSync round trip. The public constructor sets only the sync key for a request.
 * createInstance, after requireName checks the tag, fills the status, the new sync key and the
 * Changes block from the reply.
 */
package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * FolderSync: the request carries the client's sync key; the reply a status, the new key and the
 * changes since the old one.
 */
public class FolderSyncElement extends TopLevelElement {

    public final StatusElement mStatus;
    public final SyncKeyElement mSyncKey;
    public final ChangesElement mChanges;

    /**
     * Status and changes stay null, since a request carries neither.
     */
    public FolderSyncElement(SyncKeyElement syncKey) {
        this(null, syncKey, null);
    }

    private FolderSyncElement(StatusElement status, SyncKeyElement syncKey, ChangesElement changes) {
        super("FolderHierarchy:", "FolderSync");
        mStatus = status;
        mSyncKey = syncKey;
        mChanges = changes;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mSyncKey, mChanges};
    }

    /**
     * Returns a new object and leaves the request instance as it was, so the caller must take the
     * new key from this one.
     */
    public static FolderSyncElement createInstance(Element e) throws EASResponseException {
        requireName(e, "FolderSync");
        return new FolderSyncElement(
                StatusElement.createInstance(child(e, "Status")),
                SyncKeyElement.createInstance(child(e, "SyncKey")),
                ChangesElement.createInstance(child(e, "Changes")));
    }
}
