package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The message that a SmartReply or SmartForward answers: a folder and item id (with the
 * occurrence of a recurring meeting), or a search result's long id.
 */
public class SourceElement extends TopLevelElement {

    public final FolderIdElement mFolderId;
    public final ItemIdElement mItemId;
    public final LongIdElement mLongId;
    public final InstanceIdElement mInstanceId;

    /**
     * A message in a synced folder, named by folder and item id.
     */
    public SourceElement(FolderIdElement folderId, ItemIdElement itemId) {
        this(folderId, itemId, null, null);
    }

    /**
     * Adds one occurrence of a recurring meeting to the folder and item id.
     */
    public SourceElement(FolderIdElement folderId, ItemIdElement itemId, InstanceIdElement instanceId) {
        this(folderId, itemId, null, instanceId);
    }

    /**
     * A search result's long id alone; the folder and item id stay null.
     */
    public SourceElement(LongIdElement longId) {
        this(null, null, longId, null);
    }

    /**
     * Private, so only the three shapes above can be built. A long id is never combined with a
     * folder, item or instance id.
     */
    private SourceElement(FolderIdElement folderId, ItemIdElement itemId, LongIdElement longId,
                          InstanceIdElement instanceId) {
        super("ComposeMail:", "Source");
        mFolderId = folderId;
        mItemId = itemId;
        mLongId = longId;
        mInstanceId = instanceId;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mFolderId, mItemId, mLongId, mInstanceId};
    }
}
