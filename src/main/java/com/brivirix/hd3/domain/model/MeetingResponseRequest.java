package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.entity.MeetingMessageEntity;

/**
 * The user's response to a meeting request message: the message, its mailbox, the draft of the
 * reply (or -1), the response (1 accept, 2 tentative, 3 decline), how the reply mail is to be
 * sent (one of the CMD_ constants) and the meeting message the user edited.
 */
public final class MeetingResponseRequest {

    /** Send the reply mail at once, without the user's edits. */
    public static final int CMD_SEND_RESPONSE_NOW = 1;
    /** Send the reply mail with the comment the user wrote. */
    public static final int CMD_SEND_RESPONSE_WITH_COMMENT = 2;
    /** Send no reply mail. */
    public static final int CMD_DONT_SEND_RESPONSE = 3;

    /**
     * All fields are public and final and are set only in the constructor; there are no getters.
     */
    public final long mMessageId;
    public final long mMailboxId;
    /**
     * -1 when the reply has no draft.
     */
    public final long mDraftMessageId;
    public final int mResponse;
    /**
     * cmd is not checked; a value outside 1 to 3 matches none of the three tests below.
     */
    public final int mCmd;
    public final MeetingMessageEntity mMeetingMessage;

    public MeetingResponseRequest(long messageId, long mailboxId, long draftMessageId, int response,
            int cmd, MeetingMessageEntity meetingMessage) {
        mMessageId = messageId;
        mMailboxId = mailboxId;
        mDraftMessageId = draftMessageId;
        mResponse = response;
        mCmd = cmd;
        mMeetingMessage = meetingMessage;
    }

    /**
     * Static and taking a cmd, so a raw value can be tested without building a request.
     */
    public static boolean isSendResponseNow(int cmd) {
        return cmd == CMD_SEND_RESPONSE_NOW;
    }

    public static boolean isSendResponseWithComment(int cmd) {
        return cmd == CMD_SEND_RESPONSE_WITH_COMMENT;
    }

    public static boolean isDontSendResponse(int cmd) {
        return cmd == CMD_DONT_SEND_RESPONSE;
    }
}
