package com.brivirix.hd3.api.base.job;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;

/**
 * A change of an item that is sent to the server as a delete of the old item plus an add of the
 * changed one in the same Sync (for changes the server can't take as a Change).
 */
public class DeleteAndAddItem {

    /**
     * The delete names the old item; the add carries the changed one. Both go in the same Sync.
     */
    private final DeleteElement mDeleteElement;
    private final AddElement mAddElement;

    public DeleteAndAddItem(DeleteElement deleteElement, AddElement addElement) {
        mDeleteElement = deleteElement;
        mAddElement = addElement;
    }

    public DeleteElement getDeleteElement() {
        return mDeleteElement;
    }

    public AddElement getAddElement() {
        return mAddElement;
    }
}
