/*
 * Responds to a meeting request held as a mail message. It passes the comment and any proposed
 * time to JobMeetingResponse as SendResponseArgs instead of building a reply mail here.
 * onPreExecute uses the base prepareExecute to load the message, mailbox and account. execute then
 * deletes the draft, runs the job once and treats only status 1 as success.
 */
package com.brivirix.hd3.api.activesync.ops.meetingresponse;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobMeetingResponse;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.MeetingResponseRequest;
import com.brivirix.hd3.domain.repository.MessageRepository;

public class V161MessageResponder extends AbstractMeetingResponder implements MeetingResponderImpl {

    private static final String TAG = "V161MessageResponder";
    private final EasOperation ops;
    private final MessageRepository messageRepo;
    private final MeetingResponseRequest extra;

    public V161MessageResponder(final Context context, final EasOperation ops,
                                final DomainFactory factory, final MeetingResponseRequest extra) {
        super(context, factory);
        this.ops = ops;
        this.extra = extra;
        this.messageRepo = factory.getMessageRepository();
    }


    @Override
    public boolean onPreExecute() {
        return prepareExecute(extra, ops);
    }

    @Override
    public boolean execute() {
        // Null here means the command says not to send a response; EMPTY means the request had no
        // meeting message.
        JobMeetingResponse.SendResponseArgs sendResponseArgs = createSendResponseArgs(extra);
        LogTimber.tag(TAG).v("!!! DEBUG !!! %s", (sendResponseArgs == null ? "null sendResponse info" : sendResponseArgs));
        JobMeetingResponse meetingResponse;
        // Search folders pass the message entity instead of its server id; unlike the legacy
        // responder, there is no protocol-version check on this choice.
        if ( mailbox.isSearchFolder() ) {
            LogTimber.tag(TAG).i("MeetingResponse execute(%s, %d, %s)", mailbox.getServerId(), extra.mResponse, (sendResponseArgs == null ? "-" : sendResponseArgs.toStringSimple()));
            meetingResponse =
                    new JobMeetingResponse(context, this.account, ops, null, message, extra.mResponse, sendResponseArgs, ops.getDomainFactory());
        }
        else {
            LogTimber.tag(TAG).i("MeetingResponse execute(%s, %s, %d, %s)", mailbox.getServerId(), message.getServerId(), extra.mResponse, (sendResponseArgs == null ? "-" : sendResponseArgs.toStringSimple()));
            meetingResponse =
                    new JobMeetingResponse(context, this.account, ops, null, mailbox.getServerId(), message.getServerId(), extra.mResponse, sendResponseArgs, ops.getDomainFactory());
        }

        // Deleted before the job runs, so the draft is removed whatever the job's outcome.
        if ( extra.mDraftMessageId != -1 ) {
            messageRepo.deleteMessageById(extra.mDraftMessageId, DeleteOptionParam.None);
        }

        try {
            final int status = meetingResponse.run(ops.getAccount(), ops.getAuth(true));
            // Unlike the legacy responder, the original message is left in place and status 4 is
            // not accepted.
            if ( status == 1 ) {
                LogTimber.tag(TAG).i("MeetingResponse succeeded");
                return true;
            }
            LogTimber.tag(TAG).i("failed to send MeetingResponse. %d", status);
            return false;
        } catch (EasCommonException e) {
            LogTimber.tag(TAG).wtf(e, "failed to send MeetingResponse.\n");
            return false;
        }
    }

    /**
     * Nothing to clean up; the method exists to satisfy MeetingResponderImpl.
     */
    @Override
    public void onPostExecute() {

    }
}
