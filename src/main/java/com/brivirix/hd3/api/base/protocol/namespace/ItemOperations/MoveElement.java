package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Move: the request moves a conversation to a folder, with its options; the reply gives a status.
 */
public class MoveElement extends TopLevelElement {

    private final ConversationIdElement mConversationId;
    private final DstFldIdElement mDstFldId;
    private final OptionsElement mOptions;
    private final StatusElement mStatus;

    /**
     * Request form; the status stays null.
     */
    public MoveElement(ConversationIdElement conversationId, DstFldIdElement dstFldId, OptionsElement options) {
        this(conversationId, dstFldId, options, null);
    }

    private MoveElement(ConversationIdElement conversationId, DstFldIdElement dstFldId, OptionsElement options,
                        StatusElement status) {
        super("ItemOperations:", "Move");
        mConversationId = conversationId;
        mDstFldId = dstFldId;
        mOptions = options;
        mStatus = status;
    }

    /** The status of this move in a reply; null in a request. */
    public StatusElement getStatus() {
        return mStatus;
    }

    @Override
    protected Object[] children() {
        // Status leads, as in the other ItemOperations results.
        return new Object[]{mStatus, mConversationId, mDstFldId, mOptions};
    }

    /**
     * A null element gives null. A reply is read for Status only, and the conversation, folder and
     * options stay null.
     */
    public static MoveElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        return new MoveElement(null, null, null, StatusElement.createInstance(child(e, "Status")));
    }
}
