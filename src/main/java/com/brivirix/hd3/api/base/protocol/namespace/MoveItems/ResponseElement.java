/*
 * Parses one Response of a MoveItems reply into the old server id, the status and the new server
 * id, each read from its own named child.
 */
package com.brivirix.hd3.api.base.protocol.namespace.MoveItems;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The result of moving one item: its old server id, a status and, on success, its new server id.
 */
public class ResponseElement extends TopLevelElement {

    public final SrcMsgIdElement mSrcMsgId;
    public final StatusElement mStatus;
    public final DstMsgIdElement mDstMsgId;

    private ResponseElement(SrcMsgIdElement srcMsgId, StatusElement status, DstMsgIdElement dstMsgId) {
        super("Move:", "Response");
        mSrcMsgId = srcMsgId;
        mStatus = status;
        mDstMsgId = dstMsgId;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mSrcMsgId, mStatus, mDstMsgId};
    }

    public static ResponseElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // A missing DstMsgId gives null, so mDstMsgId should be used only after checking mStatus.
        return new ResponseElement(SrcMsgIdElement.createInstance(child(e, "SrcMsgId")),
                StatusElement.createInstance(child(e, "Status")),
                DstMsgIdElement.createInstance(child(e, "DstMsgId")));
    }
}
