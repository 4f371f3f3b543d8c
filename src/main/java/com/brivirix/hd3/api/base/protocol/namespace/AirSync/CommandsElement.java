package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The changes of a collection: those the client sends (and the items it fetches) in a request,
 * those the server sends in a reply. Each list is null when empty.
 */
public class CommandsElement extends TopLevelElement {

    public final AddElement[] mAdd;
    public final ChangeElement[] mChange;
    public final DeleteElement[] mDelete;
    public final DeleteElement[] mSoftDelete;
    public final FetchElement[] mFetch;

    private CommandsElement(AddElement[] add, DeleteElement[] delete, DeleteElement[] softDelete,
                            ChangeElement[] change, FetchElement[] fetch) {
        super("AirSync:", "Commands");
        mAdd = add;
        mChange = change;
        mDelete = delete;
        mSoftDelete = softDelete;
        mFetch = fetch;
    }

    @Override
    protected Object[] children() {
        // The write order (Change, Delete, SoftDelete, Add, Fetch) differs from the constructor's
        // argument order. Keep the two apart when adding a command.
        return new Object[]{mChange, mDelete, mSoftDelete, mAdd, mFetch};
    }

    /**
     * The changes to send; null when there are none at all, so that the collection leaves
     * Commands out.
     */
    public static CommandsElement createInstance(AddElement[] add, DeleteElement[] delete,
                                                 DeleteElement[] softDelete, ChangeElement[] change,
                                                 FetchElement[] fetch) {
        // Only null counts as absent. Empty arrays still produce a Commands element, which is then
        // written empty.
        if (add == null && delete == null && softDelete == null && change == null && fetch == null) {
            return null;
        }
        return new CommandsElement(add, delete, softDelete, change, fetch);
    }

    /** The items to fetch. */
    public static CommandsElement createInstance(FetchElement[] fetch) {
        // Null fetch gives null, so the collection then has no Commands.
        return createInstance(null, null, null, null, fetch);
    }

    /**
     * @param klass the class of the collection, whose properties the items' data hold
     */
    public static CommandsElement createInstance(Element e, ClassElement klass) {
        if (e == null) {
            return null;
        }
        // Add, Change and Fetch need the class to parse their data. Delete and SoftDelete share
        // DeleteElement, which keeps each tag's own name.
        return new CommandsElement(
                each(e, "Add", x -> AddElement.createInstance(x, klass), AddElement[]::new),
                each(e, "Delete", DeleteElement::createInstance, DeleteElement[]::new),
                each(e, "SoftDelete", DeleteElement::createInstance, DeleteElement[]::new),
                each(e, "Change", x -> ChangeElement.createInstance(x, klass), ChangeElement[]::new),
                each(e, "Fetch", x -> FetchElement.createInstance(x, klass), FetchElement[]::new));
    }
}
