/*
 * Wraps a MeetingResponse command response and exposes its result array. The constructor builds a
 * MeetingResponse element from the decoded WBXML root. If the element build throws, the field
 * stays null and getResult returns null.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.MeetingResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.ResultElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public final class ResponseMeetingResponse extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.MEETING_RESPONSE;

    /**
     * Null when the root could not form a MeetingResponse element.
     */
    private MeetingResponseElement mMeetingResponse;

    public ResponseMeetingResponse(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        try {
            mMeetingResponse = MeetingResponseElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public MeetingResponseElement getTopElement() {
        return mMeetingResponse;
    }

    /**
     * Returns the element's result array itself, not a copy, so changes by a caller affect the
     * stored element.
     */
    public ResultElement[] getResult() {
        return (mMeetingResponse != null) ? mMeetingResponse.mResult : null;
    }

}
