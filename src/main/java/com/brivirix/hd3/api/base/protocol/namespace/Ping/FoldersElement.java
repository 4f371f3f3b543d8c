/*
 * Lists Ping folders and hands them out through a one-pass Enumeration; its cursor mNext moves
 * forward on each nextElement call and is never reset, so a second pass finds nothing.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Ping;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The folders of a Ping: those to watch in a request, those that changed in a reply. It is read
 * once through its enumeration.
 */
public class FoldersElement extends TopLevelElement implements Enumeration<FolderElement> {

    public final FolderElement[] mFolder;
    /**
     * Index of the next folder nextElement returns; it starts at 0.
     */
    private int mNext;

    public FoldersElement(FolderElement[] folder) {
        super("Ping:", "Folders");
        mFolder = folder;
    }

    public int size() {
        // A null array counts as empty, so enumerating a Folders element without folders ends at
        // once.
        return mFolder == null ? 0 : mFolder.length;
    }

    @Override
    public boolean hasMoreElements() {
        return mNext < size();
    }

    @Override
    public FolderElement nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        // The post-increment returns the current folder and then moves the cursor: with 2 folders
        // the calls return index 0, then 1, and a third call throws.
        return mFolder[mNext++];
    }

    @Override
    protected Object[] children() {
        return new Object[]{mFolder};
    }

    public static FoldersElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Each Folder child is mapped through FolderElement.createInstance and gathered into a
        // FolderElement array.
        return new FoldersElement(each(e, "Folder", FolderElement::createInstance, FolderElement[]::new));
    }
}
