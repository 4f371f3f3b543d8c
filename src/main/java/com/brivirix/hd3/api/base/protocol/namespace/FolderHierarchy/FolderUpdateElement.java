/*
 * Builds a FolderUpdate request and reads its reply in one type. The public constructor takes the
 * sync key, server id, new parent and new name, with no status. createInstance checks the tag and
 * keeps only the reply's sync key and status.
 */
package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * FolderUpdate: the request renames or moves a folder; the reply gives a status and the new
 * hierarchy sync key.
 */
public class FolderUpdateElement extends TopLevelElement {

    public final SyncKeyElement mSyncKey;
    public final ServerIdElement mServerId;
    public final ParentIdElement mParentId;
    public final DisplayNameElement mDisplayName;
    public final StatusElement mStatus;

    public FolderUpdateElement(SyncKeyElement syncKey, ServerIdElement serverId, ParentIdElement parentId,
                               DisplayNameElement displayName) {
        this(syncKey, serverId, parentId, displayName, null);
    }

    private FolderUpdateElement(SyncKeyElement syncKey, ServerIdElement serverId, ParentIdElement parentId,
                                DisplayNameElement displayName, StatusElement status) {
        super("FolderHierarchy:", "FolderUpdate");
        mSyncKey = syncKey;
        mServerId = serverId;
        mParentId = parentId;
        mDisplayName = displayName;
        mStatus = status;
    }

    @Override
    protected Object[] children() {
        // Status leads the array, then the request fields follow. Depending on which path made the
        // object, the fields of one side are null.
        return new Object[]{mStatus, mSyncKey, mServerId, mParentId, mDisplayName};
    }

    public static FolderUpdateElement createInstance(Element e) throws EASResponseException {
        requireName(e, "FolderUpdate");
        // Server id, parent and name are passed as null, so a parsed reply holds only its status
        // and new key.
        return new FolderUpdateElement(SyncKeyElement.createInstance(child(e, "SyncKey")), null, null, null,
                StatusElement.createInstance(child(e, "Status")));
    }
}
