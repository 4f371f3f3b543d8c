/*
 * Carries a FolderDelete request out and its reply back. The public constructor sets the sync key
 * and server id with no status. createInstance checks the tag and keeps the reply's sync key and
 * status, leaving server id null.
 */
package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * FolderDelete: the request names the folder; the reply gives a status and the new hierarchy sync
 * key.
 */
public class FolderDeleteElement extends TopLevelElement {

    public final SyncKeyElement mSyncKey;
    public final ServerIdElement mServerId;
    public final StatusElement mStatus;

    public FolderDeleteElement(SyncKeyElement syncKey, ServerIdElement serverId) {
        this(syncKey, serverId, null);
    }

    private FolderDeleteElement(SyncKeyElement syncKey, ServerIdElement serverId, StatusElement status) {
        super("FolderHierarchy:", "FolderDelete");
        mSyncKey = syncKey;
        mServerId = serverId;
        mStatus = status;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mSyncKey, mServerId};
    }

    public static FolderDeleteElement createInstance(Element e) throws EASResponseException {
        requireName(e, "FolderDelete");
        // The server id is not read back from the reply, so a caller that needs it must keep the
        // one it sent.
        return new FolderDeleteElement(SyncKeyElement.createInstance(child(e, "SyncKey")), null,
                StatusElement.createInstance(child(e, "Status")));
    }
}
