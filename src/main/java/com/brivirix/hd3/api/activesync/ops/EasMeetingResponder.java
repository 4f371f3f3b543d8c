/*
 * Sends a meeting response for an ActiveSync account by choosing a responder strategy and running
 * it through MeetingResponder, returning the boolean that execute() yields. One entry point starts
 * from a calendar event id: it loads the stored MeetingResponseInfo and wraps it in an
 * EventResponder. The other starts from a MeetingResponseRequest and picks a message-based
 * responder by protocol version. Both use the context and calendar repository fixed at
 * construction.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ops.meetingresponse.EventResponder;
import com.brivirix.hd3.api.activesync.ops.meetingresponse.LegacyMessageResponder;
import com.brivirix.hd3.api.activesync.ops.meetingresponse.MeetingResponder;
import com.brivirix.hd3.api.activesync.ops.meetingresponse.MeetingResponderImpl;
import com.brivirix.hd3.api.activesync.ops.meetingresponse.V161MessageResponder;
import com.brivirix.hd3.api.base.ops.MeetingResponseOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;
import com.brivirix.hd3.domain.model.MeetingResponseRequest;
import com.brivirix.hd3.domain.repository.CalendarRepository;

public class EasMeetingResponder extends EasOperation implements MeetingResponseOperation {
    private static final String TAG = EasMeetingResponder.class.getSimpleName();

    private final Context mContext;
    private final CalendarRepository mCalendarRepo;

    public EasMeetingResponder(Context contextv, AccountEntity account, CommandAlarm commandAlarm, final DomainFactory domainFactory) {
        super(account, commandAlarm, domainFactory);

        mContext = contextv;
        // Taken from the factory once so every call reads meeting data through the same
        // repository.
        mCalendarRepo = domainFactory.getCalendarRepository();
    }


    @Override
    public boolean sendMeetingResponse(final MailboxEntity mailbox,
            String message, String eventId, int response) {
        LogTimber.tag(TAG).v("sendMeetingResponse(%s, %s, %d)", message, eventId, response);

        // eventId must hold a decimal number; Long.valueOf throws NumberFormatException otherwise,
        // before any responder is built.
        final MeetingResponseInfo extraInfo = mCalendarRepo.getMeetingResponseInfo(Long.valueOf(eventId));
        // This operation is passed in along with the loaded info, the mailbox, the message and the
        // response code.
        final EventResponder eventResponder = new EventResponder(mContext, this, mDomainFactory, mailbox,
                message, response, extraInfo);
        final MeetingResponder responder = new MeetingResponder(eventResponder);
        boolean ret = responder.execute();

        return ret;
    }

    @Override
    public boolean sendMeetingResponse(final MeetingResponseRequest req) {
        LogTimber.tag(TAG).v("sendMeetingResponse()");

        final MeetingResponderImpl responderImpl;

        // Protocol 16.1 and later, for example 16.1, use V161MessageResponder; earlier versions
        // such as 14.1 fall back to LegacyMessageResponder.
        if (getProtocolVersion() >= 16.1) {
            responderImpl = new V161MessageResponder(mContext, this, mDomainFactory, req);
        } else {
            responderImpl = new LegacyMessageResponder(mContext, this, mDomainFactory, req);
        }

        // Both branches yield a MeetingResponderImpl, so the same MeetingResponder wrapper runs
        // either one.
        final MeetingResponder responder = new MeetingResponder(responderImpl);
        boolean ret = responder.execute();

        return ret;
    }
}
