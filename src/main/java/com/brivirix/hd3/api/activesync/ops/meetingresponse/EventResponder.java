/*
 * Responds to a meeting from a calendar event rather than from a mail message, and only at
 * protocol 14.0 or later. onPreExecute checks the version and that the given mailbox is a
 * calendar. execute then turns the MeetingResponseInfo into send-response arguments and runs a
 * JobMeetingResponse on the event's server id and optional instance id. onPostExecute asks the
 * calendar repository to remove the stored response info for the event; MeetingResponder runs it
 * whether or not execute ran.
 */
package com.brivirix.hd3.api.activesync.ops.meetingresponse;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobMeetingResponse;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;
import com.brivirix.hd3.domain.model.MeetingResponseRequest;
import com.brivirix.hd3.domain.repository.CalendarRepository;

public class EventResponder extends AbstractMeetingResponder implements MeetingResponderImpl {

    static final String TAG = "EventResponder";

    final EasOperation ops;
    final CalendarRepository calendarRepo;
    /**
     * Shadows the base class's mailbox field; prepareExecute and execute read this given mailbox.
     */
    final MailboxEntity mailbox;
    final String serverId;
    final int response;
    final MeetingResponseInfo extraInfo;


    public EventResponder(final Context context, final EasOperation ops, final DomainFactory factory,
                          final MailboxEntity mailbox, final String serverId,
                          final int response, final MeetingResponseInfo extraInfo) {
        super(context, factory);
        this.ops = ops;
        this.calendarRepo = factory.getCalendarRepository();
        this.mailbox = mailbox;
        this.serverId = serverId;
        this.response = response;
        this.extraInfo = extraInfo;
    }

    /**
     * Replaces the base lookup entirely: req is not read, nothing is loaded from the repositories,
     * and only the version and mailbox type are checked.
     */
    @Override
    protected boolean prepareExecute(final MeetingResponseRequest req, final EasOperation ops) {
        if (ops.getProtocolVersion() < EASVersion.EAS_14_0.doubleValue()) {
            LogTimber.tag(TAG).w("not supported in this protocol %f", ops.getProtocolVersion());
            return false;
        }
        // 65: calendar, 70: shared calendar
        if (mailbox.getType() != 65
                && mailbox.getType() != 70) {
            LogTimber.tag(TAG).w("mailbox is not calendar. %d", mailbox.getType());
            return false;
        }
        return true;
    }

    @Override
    public boolean onPreExecute() {
        return prepareExecute(null, ops);
    }

    @Override
    public boolean execute() {
        JobMeetingResponse.SendResponseArgs sendResponseArgs = createSendResponseArgs(extraInfo);
        // A null extraInfo gives a null instance id and, through createSendResponseArgs, null
        // response args.
        final String instanceId = extraInfo == null ? null : extraInfo.instanceId;


        LogTimber.tag(TAG).i("MeetingResponse execute(%s, %s, %s, %d, %s)",
                instanceId, mailbox.getServerId(), serverId, response,
                (sendResponseArgs == null ? "-" : sendResponseArgs.toStringSimple()));
        JobMeetingResponse meetingResponseJob =
                new JobMeetingResponse(context, account, ops, instanceId, mailbox.getServerId(), serverId, response, sendResponseArgs, ops.getDomainFactory());
        try {
            final int status = meetingResponseJob.run(ops.getAccount(), ops.getAuth(true));
            // Only status 1 counts as success; any other status, or any thrown exception, returns
            // false.
            if (status == 1) {
                LogTimber.tag(TAG).i("Succeeded to send MeetingResponse.");
                return true;
            }
            LogTimber.tag(TAG).e("Failed to send MeetingResponse. %d", status);
            return false;
        } catch(Exception e) {
            LogTimber.tag(TAG).wtf(e, "Failed to send MeetingResponse.\n");
            return false;
        }
    }

    @Override
    public void onPostExecute() {
        try {
            // Any exception here is logged and swallowed, so cleanup never passes an error up to
            // MeetingResponder.
            calendarRepo.requestRemoveMeetingResponseInfo(ops.getAccount().getEmailAddress(), ops.getAccount().getAccountManagerType(), extraInfo.eventId);
        } catch(Exception e) {
            LogTimber.tag(TAG).wtf(e, "Failed to post execution for Event Responding.\n");
        }
    }
}
