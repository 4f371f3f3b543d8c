/*
 * Parses the Response element of an ItemOperations reply into three arrays, one per operation
 * kind. For each kind it passes to each the child name, the parser and the array constructor.
 * ItemOperationsElement.getFetch and getMove read mFetch and mMove from here.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The results of an ItemOperations reply, one per operation of the request; each list is null
 * when empty.
 */
public class ResponseElement extends TopLevelElement {

    public final EmptyFolderContentsElement[] mEmptyFolderContents;
    public final FetchElement[] mFetch;
    public final MoveElement[] mMove;

    private ResponseElement(EmptyFolderContentsElement[] emptyFolderContents, FetchElement[] fetch,
                            MoveElement[] move) {
        super("ItemOperations:", "Response");
        mEmptyFolderContents = emptyFolderContents;
        mFetch = fetch;
        mMove = move;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mEmptyFolderContents, mFetch, mMove};
    }

    public static ResponseElement createInstance(Element e) {
        // A missing Response gives null rather than an object with three null arrays.
        if (e == null) {
            return null;
        }
        // Each kind is collected on its own, so a reply that mixes Fetch and Move results fills
        // both arrays.
        return new ResponseElement(
                each(e, "EmptyFolderContents", EmptyFolderContentsElement::createInstance,
                        EmptyFolderContentsElement[]::new),
                each(e, "Fetch", FetchElement::createInstance, FetchElement[]::new),
                each(e, "Move", MoveElement::createInstance, MoveElement[]::new));
    }
}
