/*
 * Models MoveItems in both directions. The public constructor builds a request from Move elements
 * and leaves mResponse null. createInstance builds a reply, checks the root with requireName,
 * which can throw EASResponseException, and leaves mMove null.
 */
package com.brivirix.hd3.api.base.protocol.namespace.MoveItems;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * MoveItems: the request lists the items to move; the reply gives one Response per item (null
 * when none).
 */
public class MoveItemsElement extends TopLevelElement {

    public final MoveElement[] mMove;
    public final ResponseElement[] mResponse;

    public MoveItemsElement(MoveElement[] move) {
        this(move, null);
    }

    private MoveItemsElement(MoveElement[] move, ResponseElement[] response) {
        super("Move:", "MoveItems");
        mMove = move;
        mResponse = response;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mMove, mResponse};
    }

    public static MoveItemsElement createInstance(Element e) throws EASResponseException {
        requireName(e, "MoveItems");
        // Collects each Response child, one per item moved.
        return new MoveItemsElement(null,
                each(e, "Response", ResponseElement::createInstance, ResponseElement[]::new));
    }
}
