/*
 * Responds to a meeting request held as a mail message. prepareExecute loads the message, draft,
 * mailbox and account, and execute then runs a JobMeetingResponse without send-response args. On
 * success, execute builds and sends the reply mail itself through sendMeetingResponseMail, unless
 * the command says not to, and then removes the original message. The draft is always deleted
 * before the job runs.
 */
package com.brivirix.hd3.api.activesync.ops.meetingresponse;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobMeetingResponse;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.MeetingResponseRequest;
import com.brivirix.hd3.domain.repository.MessageRepository;

public class LegacyMessageResponder extends AbstractMeetingResponder implements MeetingResponderImpl {

    final static String TAG = "LegacyMessageResponder";

    final EasOperation ops;
    final MeetingResponseRequest extra;
    private final MessageRepository messageRepo;


    public LegacyMessageResponder(final Context context, final EasOperation ops,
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
        JobMeetingResponse meetingResponse;
        // Search folders at 14.0 or later pass the message entity itself; otherwise the mailbox
        // and message server ids are used.
        if ( isEas14andLater && mailbox.isSearchFolder() ) {
            meetingResponse = new JobMeetingResponse(context, this.account, ops, null, message, extra.mResponse, null, ops.getDomainFactory());
        } else {
            meetingResponse = new JobMeetingResponse(context, this.account, ops, extra.mResponse, mailbox.getServerId(), message.getServerId(), ops.getDomainFactory());
        }

        // The draft is deleted before the job runs, so it is removed whatever the outcome; its
        // tracking flags and sensitivity are still available from draftMessage.
        if ( extra.mDraftMessageId != -1 ) {
            messageRepo.deleteMessageById(extra.mDraftMessageId, DeleteOptionParam.None);
        }

        try {
            final AccountEntity account = ops.getAccount();
            final int status = meetingResponse.run(account, ops.getAuth(true));
            // status 4 is also treated as success on G Suite servers
            if ( status == 1 || (status == 4 && account.isGSuiteServer()) ) {
                LogTimber.tag(TAG).i("MeetingResponse succeeded " + status);
                // The reply mail is sent from here, using the draft's tracking flags and
                // sensitivity when a draft was loaded, and 0 for both otherwise.
                if ( false == MeetingResponseRequest.isDontSendResponse(extra.mCmd) ) {
                    int trackingFlags = 0;
                    int sensitivity = 0;
                    if(draftMessage != null) {
                        trackingFlags = draftMessage.getFlagsTracking();
                        sensitivity = draftMessage.getSensitivity();
                    }
                    sendMeetingResponseMail(ops, message, extra.mResponse, extra.mCmd, extra.mMeetingMessage, trackingFlags, sensitivity);
                }

                // The original message is removed only for status 1, so a G Suite status 4 keeps
                // it. Servers flagged by isOutlookServer get a UI-only delete; all others get a
                // full delete.
                if(status == 1) {
                    if (ops.getAccount().isOutlookServer()) {
                        // Just ui
                        messageRepo.uiDeleteMessage(extra.mMessageId);
                    } else {
                        messageRepo.deleteMessageById(extra.mMessageId, DeleteOptionParam.None);
                    }
                }
                return true;
            }
            LogTimber.tag(TAG).e("failed to send MeetingResponse. %d", status);
            return false;
        } catch (EasCommonException e) {
            LogTimber.tag(TAG).wtf(e, "failed to send MeetingResponse.\n");
            return false;
        }
    }

    @Override
    public void onPostExecute() {
        // Nothing.
    }
}
