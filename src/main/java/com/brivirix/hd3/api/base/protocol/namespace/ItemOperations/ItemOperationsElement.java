package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * ItemOperations: the request carries Fetch, EmptyFolderContents or Move operations; the reply a
 * status and the result of each operation.
 */
public class ItemOperationsElement extends TopLevelElement {

    public final StatusElement mStatus;
    public final ResponseElement mResponse;
    /**
     * Typed Object[] so one field can hold Fetch, EmptyFolderContents or Move arrays. Each public
     * constructor takes one kind, so a request never mixes kinds.
     */
    private final Object[] mOperations;

    public ItemOperationsElement(FetchElement[] fetch) {
        this(null, null, fetch);
    }

    public ItemOperationsElement(EmptyFolderContentsElement[] emptyFolderContents) {
        this(null, null, emptyFolderContents);
    }

    public ItemOperationsElement(MoveElement[] move) {
        this(null, null, move);
    }

    private ItemOperationsElement(StatusElement status, ResponseElement response, Object[] operations) {
        super("ItemOperations:", "ItemOperations");
        mStatus = status;
        mResponse = response;
        mOperations = operations;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mResponse, mOperations};
    }

    /** The status of the reply, or null. */
    public static StatusElement getStatus(ItemOperationsElement e) {
        // Static so a null element can be passed; it gives null instead of throwing.
        return e == null ? null : e.mStatus;
    }

    /** The Fetch results of the reply, or null. */
    public static FetchElement[] getFetch(ItemOperationsElement e) {
        // Null when either the element or its Response is missing.
        return e == null || e.mResponse == null ? null : e.mResponse.mFetch;
    }

    /** The Move results of the reply, or null. */
    public static MoveElement[] getMove(ItemOperationsElement e) {
        return e == null || e.mResponse == null ? null : e.mResponse.mMove;
    }

    /**
     * The root's name is checked first. The operations stay null in a parsed reply.
     */
    public static ItemOperationsElement createInstance(Element e) throws EASResponseException {
        requireName(e, "ItemOperations");
        return new ItemOperationsElement(StatusElement.createInstance(child(e, "Status")),
                ResponseElement.createInstance(child(e, "Response")), null);
    }
}
