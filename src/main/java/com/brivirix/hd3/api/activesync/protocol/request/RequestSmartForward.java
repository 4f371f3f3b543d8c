/*
 * Forwards a message using a raw RFC 822 file body under SMART_FORWARD. The constructor stores the
 * collection id, item id, long id, occurrence and save-in-sent flag. The overridden base-class
 * getters return these values.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.domain.platform.IHttpClient;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

public class RequestSmartForward extends EASRequestWithRfc822Body {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_FORWARD;

    /**
     * Boxed from a boolean argument, so it is never null. The four strings below are stored as
     * given and may be null.
     */
    private final Boolean mSaveInSent;
    private final String mCollectionId;
    private final String mItemId;
    private final String mLongId;
    private final String mOccurrence;

    public RequestSmartForward(IHttpClient client, IFile rfc822File, String collectionId, String itemId,
                               String longId, String occurrence, boolean saveInSent) throws SetURIException {
        super(client, rfc822File);

        mCollectionId = collectionId;
        mItemId = itemId;
        mLongId = longId;
        mOccurrence = occurrence;
        mSaveInSent = saveInSent;
        // setURI() runs last, so every field above is assigned before it executes.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public String getCollectionId() {
        return mCollectionId;
    }

    @Override
    public String getItemId() {
        return mItemId;
    }

    @Override
    public String getLongId() {
        return mLongId;
    }

    @Override
    public String getOccurrence() {
        return mOccurrence;
    }

    @Override
    public Boolean getSaveInSent() {
        return mSaveInSent;
    }

}
