package com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;

import com.brivirix.hd3.api.base.protocol.namespace.Search.LongIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * One meeting request to answer: the answer, and the meeting as a folder and request id, a
 * search long id, or an occurrence; null ids are left out.
 */
public class RequestElement extends TopLevelElement {

    public final UserResponseElement mUserResponse;
    public final CollectionIdElement mCollectionId;
    public final RequestIdElement mRequestId;
    public final LongIdElement mLongId;
    public final InstanceIdElement mInstanceId;
    /**
     * Null leaves SendResponse out, so the server is not asked to send the answer to the
     * organizer.
     */
    public final SendResponseElement mSendResponse;

    /**
     * Any argument may be null. Nothing here checks which ids are set, so the caller must pick a
     * combination the class comment allows.
     */
    public RequestElement(UserResponseElement userResponse, CollectionIdElement collectionId,
                          RequestIdElement requestId, LongIdElement longId, InstanceIdElement instanceId,
                          SendResponseElement sendResponse) {
        super("MeetingResponse:", "Request");
        mUserResponse = userResponse;
        mCollectionId = collectionId;
        mRequestId = requestId;
        mLongId = longId;
        mInstanceId = instanceId;
        mSendResponse = sendResponse;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mUserResponse, mCollectionId, mRequestId, mLongId, mInstanceId, mSendResponse};
    }
}
