/*
 * Reads one folder entry of a reply into four final fields. The element's name is copied from the
 * tag it was parsed from, so the same type stands for Folder, Add, Update and Delete entries.
 */
package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * A folder of a reply: a Folder of GetHierarchy, or an Add, Update or Delete of FolderSync's
 * Changes (a Delete carries the server id alone).
 */
public class FolderElement extends TopLevelElement {

    public final ServerIdElement mServerId;
    public final ParentIdElement mParentId;
    public final DisplayNameElement mDisplayName;
    public final TypeElement mType;

    private FolderElement(String name, ServerIdElement serverId, ParentIdElement parentId,
                          DisplayNameElement displayName, TypeElement type) {
        super("FolderHierarchy:", name);
        mServerId = serverId;
        mParentId = parentId;
        mDisplayName = displayName;
        mType = type;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mServerId, mParentId, mDisplayName, mType};
    }

    public static FolderElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // The tag name comes from e rather than being fixed, so the object carries the same tag it
        // was read from. Each child type used here returns null when handed null, so any absent
        // child leaves its field null.
        return new FolderElement(e.getName(),
                ServerIdElement.createInstance(child(e, "ServerId")),
                ParentIdElement.createInstance(child(e, "ParentId")),
                DisplayNameElement.createInstance(child(e, "DisplayName")),
                TypeElement.createInstance(child(e, "Type")));
    }
}
