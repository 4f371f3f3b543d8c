/*
 * Builds the FolderCreate request and reads its reply in one type. The public constructor fills
 * the request fields and leaves status and server id null. createInstance checks the tag, then
 * fills only the sync key, status and server id, leaving parent, name and type null.
 */
package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * FolderCreate: the request names the new folder, its parent and type; the reply gives a status,
 * the new hierarchy sync key and the folder's server id.
 */
public class FolderCreateElement extends TopLevelElement {

    public final SyncKeyElement mSyncKey;
    public final ParentIdElement mParentId;
    public final DisplayNameElement mDisplayName;
    public final TypeElement mType;
    public final StatusElement mStatus;
    public final ServerIdElement mServerId;

    /**
     * Status and server id stay null here, since only a reply carries them.
     */
    public FolderCreateElement(SyncKeyElement syncKey, ParentIdElement parentId,
                               DisplayNameElement displayName, TypeElement type) {
        this(syncKey, parentId, displayName, type, null, null);
    }

    private FolderCreateElement(SyncKeyElement syncKey, ParentIdElement parentId,
                                DisplayNameElement displayName, TypeElement type,
                                StatusElement status, ServerIdElement serverId) {
        super("FolderHierarchy:", "FolderCreate");
        mSyncKey = syncKey;
        mParentId = parentId;
        mDisplayName = displayName;
        mType = type;
        mStatus = status;
        mServerId = serverId;
    }

    @Override
    protected Object[] children() {
        // Request and reply fields share one array. On an object made by either path, the fields
        // of the other direction are null.
        return new Object[]{mStatus, mSyncKey, mServerId, mParentId, mDisplayName, mType};
    }

    /**
     * requireName guards the tag before any child is read. The returned object is new, so the
     * request instance keeps its old sync key.
     */
    public static FolderCreateElement createInstance(Element e) throws EASResponseException {
        requireName(e, "FolderCreate");
        return new FolderCreateElement(SyncKeyElement.createInstance(child(e, "SyncKey")), null, null, null,
                StatusElement.createInstance(child(e, "Status")),
                ServerIdElement.createInstance(child(e, "ServerId")));
    }
}
