package com.brivirix.hd3.api.base.protocol.namespace.MoveItems;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * One item to move: its server id, the folder it is in and the folder to move it to.
 */
public class MoveElement extends TopLevelElement {

    public final SrcMsgIdElement mSrcMsgId;
    public final SrcFldIdElement mSrcFldId;
    public final DstFldIdElement mDstFldId;

    /**
     * Nothing checks the arguments; the item id and both folder ids are passed on as given, nulls
     * included.
     */
    public MoveElement(SrcMsgIdElement srcMsgId, SrcFldIdElement srcFldId, DstFldIdElement dstFldId) {
        super("Move:", "Move");
        mSrcMsgId = srcMsgId;
        mSrcFldId = srcFldId;
        mDstFldId = dstFldId;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mSrcMsgId, mSrcFldId, mDstFldId};
    }
}
