/*
 * Holds the folder changes of a FolderSync reply. createInstance turns every Add, Update and
 * Delete child into a FolderElement through each, and the three arrays stay final once built.
 */
package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The folders that were added, updated and deleted since the client's sync key; each list is null
 * when empty.
 */
public class ChangesElement extends TopLevelElement {

    public final FolderElement[] mAdd;
    public final FolderElement[] mUpdate;
    public final FolderElement[] mDelete;

    private ChangesElement(FolderElement[] add, FolderElement[] update, FolderElement[] delete) {
        super("FolderHierarchy:", "Changes");
        mAdd = add;
        mUpdate = update;
        mDelete = delete;
    }

    @Override
    protected Object[] children() {
        // The order here is Update, Delete, Add, while the constructor takes Add first.
        return new Object[]{mUpdate, mDelete, mAdd};
    }

    /**
     * A null element gives null. FolderElement takes its tag name from the element it is given, so
     * each entry keeps its kind: Add, Update or Delete.
     */
    public static ChangesElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        return new ChangesElement(
                each(e, "Add", FolderElement::createInstance, FolderElement[]::new),
                each(e, "Update", FolderElement::createInstance, FolderElement[]::new),
                each(e, "Delete", FolderElement::createInstance, FolderElement[]::new));
    }
}
