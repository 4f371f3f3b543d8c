/*
 * Reads a GetHierarchy reply. createInstance checks the tag with requireName, then hands every
 * Folder child to FolderElement.createInstance through each and keeps the resulting array.
 */
package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The reply of the old GetHierarchy command: every folder of the mailbox; null when none.
 */
public class FoldersElement extends TopLevelElement {

    public final FolderElement[] mFolder;

    private FoldersElement(FolderElement[] folder) {
        super("FolderHierarchy:", "Folders");
        mFolder = folder;
    }

    @Override
    protected Object[] children() {
        // The array is passed as one entry of the children list rather than spread out.
        return new Object[]{mFolder};
    }

    public static FoldersElement createInstance(Element e) throws EASResponseException {
        requireName(e, "Folders");
        return new FoldersElement(each(e, "Folder", FolderElement::createInstance, FolderElement[]::new));
    }
}
