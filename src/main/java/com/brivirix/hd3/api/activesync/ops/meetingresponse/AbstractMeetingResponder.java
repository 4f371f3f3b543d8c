/*
 * Shared base for the meeting-response strategies. It holds the repositories taken from the
 * DomainFactory, plus per-request state (message, draft, mailbox, account and protocol flags) that
 * subclasses read after prepareExecute fills it in. The three createSendResponseArgs overloads
 * turn a packed string, a MeetingResponseInfo or a MeetingResponseRequest into the optional
 * SendResponseArgs that JobMeetingResponse takes. sendMeetingResponseMail builds an iCal event
 * from a message's packed meeting info and the user's edits, wraps it in an outgoing message and
 * has the operation send it. prepareExecute must run first and return true, because
 * sendMeetingResponseMail reads the account field it sets.
 */
package com.brivirix.hd3.api.activesync.ops.meetingresponse;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.mail.common.base.Strings;
import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobMeetingResponse;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.ICalAttendeeEntity;
import com.brivirix.hd3.domain.entity.ICalEventEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MeetingMessageEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.schema.MeetingResponsePackedString;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;
import com.brivirix.hd3.domain.model.MeetingResponseRequest;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.domain.utils.mime.mail.Address;
import com.brivirix.hd3.utils.PackedString;

import java.util.List;

/**
 * Subclasses call prepareExecute from onPreExecute and then use the loaded fields in execute.
 */
public class AbstractMeetingResponder {

    private static final String TAG = AbstractMeetingResponder.class.getSimpleName();
    private final MailboxRepository mailboxRepo;
    private final MessageRepository messageRepo;
    private final AccountRepository accountRepo;
    private final CalendarRepository calendarRepo;
    protected final Context context;
    /**
     * account, message, mailbox and draftMessage are set by prepareExecute; draftMessage can stay
     * null because it is loaded without a null check.
     */
    protected AccountEntity account;
    protected MessageEntity message;
    protected MailboxEntity mailbox;
    protected MessageEntity draftMessage;
    /**
     * Both flags are set by prepareExecute only after every lookup succeeds; otherwise they keep
     * their earlier values, which are false on a new instance.
     */
    protected boolean isEas161andLater;
    protected boolean isEas14andLater;


    protected AbstractMeetingResponder(final Context context, DomainFactory factory) {
        this.context = context;
        this.calendarRepo = factory.getCalendarRepository();
        this.messageRepo = factory.getMessageRepository();
        this.accountRepo = factory.getAccountRepository();
        this.mailboxRepo = factory.getMailboxRepository();
    }

    /**
     * Returns null when packed is null or its do-not-send value equals "true" ignoring case. Any
     * other value, including null, gives args with the stored comment and proposed times.
     */
    @Deprecated
    protected JobMeetingResponse.SendResponseArgs createSendResponseArgs(final MeetingResponsePackedString packed) {
        JobMeetingResponse.SendResponseArgs sendResponseArgs = null;
        if ( packed != null ) {
            if ( Boolean.TRUE.toString().equalsIgnoreCase(packed.getDoNotSendResponse()) ) {
                sendResponseArgs = null;
            }
            else {
                // body type 1: plain text
                sendResponseArgs =
                        new JobMeetingResponse.SendResponseArgs(
                                packed.getComment(), 1,
                                packed.getProposedStartTime(), packed.getProposedEndTime());
            }
        }
        return sendResponseArgs;
    }

    /**
     * Same rule as the packed overload, but the fields come from MeetingResponseInfo; a null
     * extraInfo also gives null.
     */
    protected JobMeetingResponse.SendResponseArgs createSendResponseArgs(final MeetingResponseInfo extraInfo) {
        JobMeetingResponse.SendResponseArgs sendResponseArgs = null;
        if ( extraInfo != null ) {
            if ( extraInfo.doNotSendResponse ) {
                sendResponseArgs = null;
            }
            else {
                sendResponseArgs =
                        new JobMeetingResponse.SendResponseArgs(
                                extraInfo.comment, 1,
                                extraInfo.proposedStartTime, extraInfo.proposedEndTime);
            }
        }
        return sendResponseArgs;
    }


    /**
     * req must not be null. Unlike the other overloads, this returns SendResponseArgs.EMPTY rather
     * than null when there is no meeting message, so null here means only that the command says
     * not to send a response.
     */
    protected JobMeetingResponse.SendResponseArgs createSendResponseArgs(final MeetingResponseRequest req) {
        JobMeetingResponse.SendResponseArgs sendResponseArgs = null;
        if ( MeetingResponseRequest.isDontSendResponse(req.mCmd) ) {
            sendResponseArgs = null;
        }
        else if ( req.mMeetingMessage != null ) {
            LogTimber.tag(TAG).v("!!! create a SendResponseInfo.");
            String body = req.mMeetingMessage.getComment();
            int bodyType = 1;
            String proposedStartTime = null;
            String proposedEndTime = null;
            // Proposed times are filled only when the user proposed a new time; they are converted
            // by DateTimeUtils from the meeting message's start and end strings.
            if (req.mMeetingMessage.isProposeTime()) {
                proposedStartTime = DateTimeUtils.convert3339to2445(req.mMeetingMessage.getStartTime());
                proposedEndTime = DateTimeUtils.convert3339to2445(req.mMeetingMessage.getEndTime());
            }
            sendResponseArgs = new JobMeetingResponse.SendResponseArgs(body, bodyType, proposedStartTime, proposedEndTime);
        }
        else {
            LogTimber.tag(TAG).v("!!! create a Empty SendResponseInfo.");
            sendResponseArgs = JobMeetingResponse.SendResponseArgs.EMPTY;
        }
        return sendResponseArgs;
    }

    /**
     * Loads the request's message, draft, mailbox and account into fields and returns false at the
     * first one missing. The message must come first because the account is looked up by its
     * account key.
     */
    protected boolean prepareExecute(final MeetingResponseRequest req, final EasOperation ops) {

        message = messageRepo.getMessage(req.mMessageId);
        // The draft is fetched before the message check and is not required to exist.
        draftMessage = messageRepo.getMessage(req.mDraftMessageId);
        if (message == null) {
            LogTimber.tag(TAG).v("message is none");
            return false;
        }

        mailbox = mailboxRepo.getMailbox(req.mMailboxId);
        if (mailbox == null) {
            LogTimber.tag(TAG).v("mailbox is none");
            return false;
        }

        account = accountRepo.getAccount(message.getAccountKey());
        if (account == null) {
            LogTimber.tag(TAG).e("Could not load account %d for message %d", message.getAccountKey(), message.getId());
            return false;
        }


        // The protocol version is compared as a double; a version between the two thresholds sets
        // only isEas14andLater.
        isEas161andLater = ops.getProtocolVersion() >= EASVersion.EAS_16_1.doubleValue();
        isEas14andLater = ops.getProtocolVersion() >= EASVersion.EAS_14_0.doubleValue();
        return true;
    }

    /**
     * msg supplies the server's packed meeting info, meetingMessage the user's edits, and the
     * account field the attendee and sender. Nothing is sent when the organizer address does not
     * parse to exactly one address or when message creation returns null.
     */
    protected void sendMeetingResponseMail(EasOperation ops, MessageEntity msg, int response, int cmd, MeetingMessageEntity meetingMessage, int trackingFlags, int sensitivity) {
        PackedString meetingInfo = new PackedString(msg.getMeetingInfo());
        // Send a message regarding this meeting per UI settings
        final boolean bSendResponseNow = MeetingResponseRequest.isSendResponseNow(cmd);
        if ( bSendResponseNow ) {
            // This runs before any getter on meetingMessage below, so every value read from it
            // afterwards reflects this call.
            meetingMessage.setToInit();
        }
        final Address[] addrs = Address.parse(meetingInfo.get("ORGMAIL"));

        // Zero or several organizer addresses end the method here without sending anything.
        if (addrs.length != 1)
            return;

        final String organizerEmail = addrs[0].getAddress();
        // Use meeting data from the event to build a new meeting object
        final String dtStamp = meetingInfo.get("DTSTAMP");

        // DTSTART/DTEND from the server
        final String orgDtStart = meetingInfo.get("DTSTART");
        final String orgDtEnd = meetingInfo.get("DTEND");

        String dtStart = meetingMessage.getStartTime();
        String dtEnd = meetingMessage.getEndTime();

        boolean proposeTime = meetingMessage.isProposeTime();
        final boolean timeProposed = proposeTime;

        // Fall back to the server's DTSTART/DTEND unless a new time is proposed
        if (!timeProposed || TextUtils.isEmpty(dtStart) || TextUtils.isEmpty(dtEnd)) {
            dtStart = orgDtStart;
            dtEnd = orgDtEnd;
        }

        String newEventLocation = meetingMessage.getEventLocation();
        final String newTitle = meetingMessage.getTitle();
        final String newComment = meetingMessage.getComment();

        final ICalEventEntity meetingEntity = calendarRepo.createEmptyICalEvent();

        if (!TextUtils.isEmpty(dtStamp)) {
            meetingEntity.setDtstampStr(DateTimeUtils.convertEmailDateTimeToCalendarDateTime(dtStamp));
        }
        meetingEntity.setDtstart(DateTimeUtils.parseEmailDateTimeToMillis(dtStart));
        meetingEntity.setDtend(DateTimeUtils.parseEmailDateTimeToMillis(dtEnd));

        // Original times are stored only when a time was proposed, even if the fallback above also
        // used the server's values as the new times.
        if (timeProposed) {
            meetingEntity.setOriginalDtStart(DateTimeUtils.parseEmailDateTimeToMillis(orgDtStart));
            meetingEntity.setOriginalDtEnd(DateTimeUtils.parseEmailDateTimeToMillis(orgDtEnd));
        }

        // Only a null edit falls back to the packed LOC or TITLE; an empty string is kept as it
        // is.
        meetingEntity.setLocation(newEventLocation == null ? meetingInfo.get("LOC") : newEventLocation);
        meetingEntity.setTitle(newTitle == null ? meetingInfo.get("TITLE") : newTitle);
        meetingEntity.setOrganizer(organizerEmail);

        // relationship 1: attendee, 2: organizer
        ICalAttendeeEntity attendeeEntity = calendarRepo.createEmptyICalAttendee();
        attendeeEntity.setRelationShip(1);
        attendeeEntity.setEmailAddress(account.getEmailAddress());

        ICalAttendeeEntity organizerValues = calendarRepo.createEmptyICalAttendee();
        organizerValues.setRelationShip(2);
        organizerValues.setEmailAddress(organizerEmail);
        // Attendee order is the account's own address first, then the organizer.
        List<ICalAttendeeEntity> items = Lists.newArrayList();
        items.add(attendeeEntity);
        items.add(organizerValues);
        meetingEntity.setAttendees(items);

        final String toAddresses = meetingMessage.getToAddresses();
        final String ccAddresses = meetingMessage.getCcAddresses();
        final String bccAddresses = meetingMessage.getBccAddresses();
        int flag;
        // Maps the response code to the flag passed to createMessageForEntity: 1 gives 64, 3 gives
        // 128, and any other value, such as 2, gives 256.
        switch (response) {
            case 1:
                flag = 64;
                break;
            case 3:
                flag = 128;
                break;
            default:
                flag = 256;
                break;
        }

        MessageEntity outgoingMsg = messageRepo.createMessageForEntity(
                meetingEntity, flag, true, meetingInfo.get("UID"),
                account,
                newComment
        );

        if (outgoingMsg != null) {
            // With a non-empty comment the HTML body is dropped either way. A send-with-comment
            // command replaces the text with the comment; any other command keeps the generated
            // text with CRLF turned into \n. An empty comment leaves both bodies as created.
            if(false == TextUtils.isEmpty(newComment)) {
                if ( MeetingResponseRequest.isSendResponseWithComment(cmd) ) {
                    outgoingMsg.setText(newComment);
                    outgoingMsg.setHtml(null);
                }
                else {
                    outgoingMsg.setText(Strings.replaceCRLF(outgoingMsg.getText(), "\n"));
                    outgoingMsg.setHtml(null);
                }
            }

            // Each recipient list from meetingMessage is applied only when non-empty; a null or
            // empty list leaves that field of outgoingMsg untouched.
            if (ccAddresses != null && ccAddresses.length() > 0) {
                outgoingMsg.setCc(ccAddresses);
            }

            if (bccAddresses != null && bccAddresses.length() > 0) {
                outgoingMsg.setBcc(bccAddresses);
            }

            if (toAddresses != null && toAddresses.length() > 0) {
                outgoingMsg.setTo(toAddresses);
            }

            // The packed edits, tracking flags and sensitivity come from the caller; the legacy
            // responder passes the draft's values, or 0 when no draft was loaded.
            outgoingMsg.setNewMeetingInfo(meetingMessage.pack());
            outgoingMsg.setFlagsTracking(trackingFlags);
            outgoingMsg.setSensitivity(sensitivity);
            ops.sendMessage(account, outgoingMsg);
        }


    }
}
