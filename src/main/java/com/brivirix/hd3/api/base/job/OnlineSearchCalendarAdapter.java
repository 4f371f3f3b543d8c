package com.brivirix.hd3.api.base.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.model.MessageBody;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.domain.utils.RFC2047;
import com.brivirix.hd3.domain.utils.mime.mail.Address;
import com.brivirix.hd3.utils.PackedString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The local calendar that holds the events an online (server) search found: the account's mailbox
 * of type 81, which is not a folder of the server. Each event is a row of it (a MessageEntity)
 * with the event's packed meeting data (UID, DTSTAMP, DTSTART, DTEND, TITLE, LOC, ORGMAIL), its
 * attendees as recipients, its body and its attachments. A search replaces the results of the one
 * before: ready() starts the batch, addEvent() adds each result found in the searched folders,
 * save() stores them.
 */
public class OnlineSearchCalendarAdapter {

    private static final String TAG = "OnlineSearchCalendar";

    /** Mailbox type of the online search calendar. */
    private static final int TYPE_ONLINE_SEARCH_CALENDAR = 81;

    private final MailboxRepository mMailboxRepository;
    private final MessageRepository mMessageRepository;
    private final AttachmentRepository mAttachmentRepository;
    private final EmlManager mEmlManager;
    private final ComplianceManager mComplianceManager;
    private final List<MessageEntity> mEvents = new ArrayList<>();
    private final Set<String> mFolderServerIds = new HashSet<>();
    private AccountEntity mAccount;

    public OnlineSearchCalendarAdapter(Context context, DomainFactory factory) {
        mMailboxRepository = factory.getMailboxRepository();
        mMessageRepository = factory.getMessageRepository();
        mAttachmentRepository = factory.getAttachmentRepository();
        mEmlManager = factory.getEmlManager();
        mComplianceManager = factory.getComplianceManager();
    }

    /**
     * The server ids of the calendar folders to search: the calendar folder of that id when it is
     * one of the account's, else all the account's visible calendar folders.
     */
    public List<String> getVisibleFolderServerIds(long accountId, long mailboxId) {
        List<String> serverIds = new ArrayList<>();
        MailboxEntity chosen = mMailboxRepository.getMailbox(mailboxId);
        // Only a calendar folder of this same account narrows the search to itself; an unknown id,
        // a folder of another account or a folder that is not a calendar falls through to every
        // visible calendar folder.
        if (chosen != null && chosen.getAccountKey() == accountId && isCalendarFolder(chosen)) {
            serverIds.add(chosen.getServerId());
            return serverIds;
        }
        for (MailboxEntity mailbox : mMailboxRepository.getMailboxReference(accountId, false)) {
            if (isCalendarFolder(mailbox) && mailbox.getFlagVisible()) {
                serverIds.add(mailbox.getServerId());
            }
        }
        // Empty when the account has no visible calendar folder with a server id.
        return serverIds;
    }

    /** Creates and saves the account's online search calendar mailbox; returns its id. */
    public long createOnlineSearchCalendar(MailboxRepository mailboxRepository, long accountId) {
        MailboxEntity mailbox = mailboxRepository.createEmptyMailbox();
        mailbox.setAccountKey(accountId);
        mailbox.setType(TYPE_ONLINE_SEARCH_CALENDAR);
        mailbox.setDisplayName("Online search");
        mailbox.setFlagVisible(false);
        mailboxRepository.save(mailbox);
        return mailbox.getId();
    }

    /** The id of the account's online search calendar, or -1 when it has none. */
    public long getCalendarId(long accountId) {
        return mMailboxRepository.findMailboxOfType(accountId, TYPE_ONLINE_SEARCH_CALENDAR);
    }

    /**
     * Starts the results of a new search in the folders of those server ids: the events of the
     * search before are deleted.
     */
    public void ready(AccountEntity account, List<String> folderServerIds) {
        mAccount = account;
        // The batch and folder filter of the search before are dropped first, so no result carries
        // over into this search.
        mEvents.clear();
        mFolderServerIds.clear();
        // A null list leaves the filter empty, and addEvent then accepts results from any folder.
        if (folderServerIds != null) {
            mFolderServerIds.addAll(folderServerIds);
        }
        long calendarId = getCalendarId(account.getId());
        // The stored rows of the last search are deleted here, not in save(), so they are gone
        // even when this search finds nothing; with no calendar (id -1) there is nothing to
        // delete.
        if (calendarId > 0) {
            mMessageRepository.deleteAllMessageByMailboxId(account.getId(), calendarId);
        }
    }

    /**
     * Adds a found event to the batch, filed in the online search calendar (in the search folder
     * when there is no calendar), unless it comes from a folder that was not searched. Without
     * calendar properties the meeting request of its email properties gives its meeting data.
     *
     * @param collectionId the folder it was found in
     * @param longId       its long id, which names it for a fetch
     */
    public void addEvent(AccountEntity account, long searchFolderId, long calendarId, String collectionId,
                         String longId, ApplicationDataElement.CalendarProperties calendar,
                         ApplicationDataElement.EmailProperties email, BodyElement body,
                         AttachmentsElement attachments) {
        // An empty filter accepts every folder; otherwise a result is kept only when its
        // collection id is one of the folders given to ready().
        if (!mFolderServerIds.isEmpty() && !mFolderServerIds.contains(collectionId)) {
            LogTimber.tag(TAG, account.getId()).d("result of folder %s skipped", collectionId);
            return;
        }
        MessageEntity event = mMessageRepository.createEmptyMessage();
        event.setAccountKey(account.getId());
        // A calendar id of 0 or below, such as the -1 of getCalendarId, files the event in the
        // search folder instead.
        event.setMailboxKey(calendarId > 0 ? calendarId : searchFolderId);
        event.setSourceMailboxKey(mMailboxRepository.findMailBoxKey(account.getId(), collectionId));
        event.setTmpCollectionId(collectionId);
        event.setServerId(longId);

        if (calendar != null) {
            event.setMeetingInfo(meetingInfo(calendar));
            event.setTo(attendees(calendar.mAttendees));
            // A negative sensitivity value is stored as 0.
            event.setSensitivity(Math.max(0, EmailAdapterHelper.intValue(calendar.mSensitivity)));
        } else if (email != null && email.mMeetingRequest != null) {
            // The subject is passed RFC 2047-decoded, so encoded words do not reach the meeting
            // data.
            event.setMeetingInfo(EmailAdapterHelper.meetingInfo(email.mMeetingRequest,
                    email.mSubject == null ? null : RFC2047.decodeText(email.mSubject.value(), false)));
        }

        MessageBody messageBody = EmailAdapterHelper.readBody(mEmlManager, account.getId(), account.getServerType(), body);
        // The text read from the body element wins; the email's own body text is used only when
        // that gave no text and the email has a body.
        event.setText(messageBody.getText() != null || email == null || email.mBody == null
                ? messageBody.getText() : email.mBody.value());
        event.setHtml(messageBody.getHtml());
        event.setAttachments(EmailAdapterHelper.createAttachments(mAttachmentRepository, account.getId(),
                attachments, mComplianceManager.needInAppEncryption()));
        mEvents.add(event);
    }

    /** Stores the events of the batch. */
    public void save() {
        // An empty batch saves nothing and logs nothing.
        if (mEvents.isEmpty()) {
            return;
        }
        // mAccount is null when save() runs without ready(); the account of the first event is
        // then used for the log.
        long accountId = mAccount != null ? mAccount.getId() : mEvents.get(0).getAccountKey();
        int status = mMessageRepository.save(mEvents);
        // A status other than 0 means the save failed; the batch is cleared either way, so failed
        // events are not kept for a retry.
        if (status != 0) {
            LogTimber.tag(TAG, accountId).w("search events not saved: %d", status);
        } else {
            LogTimber.tag(TAG, accountId).d("%d search events saved", mEvents.size());
        }
        mEvents.clear();
    }

    private static String meetingInfo(ApplicationDataElement.CalendarProperties calendar) {
        PackedString packed = new PackedString();
        // A missing element is put as a null value under its key.
        packed.put("UID", calendar.mUID == null ? null : calendar.mUID.value());
        // Times are converted from RFC 3339 to RFC 2445 (iCalendar) form; a null time stays null.
        packed.put("DTSTAMP", compact(calendar.mDtStamp == null ? null : calendar.mDtStamp.value()));
        packed.put("DTSTART", compact(calendar.mStartTime == null ? null : calendar.mStartTime.value()));
        packed.put("DTEND", compact(calendar.mEndTime == null ? null : calendar.mEndTime.value()));
        packed.put("TITLE", calendar.mSubject == null ? null : calendar.mSubject.value());
        packed.put("LOC", calendar.mLocation == null ? null : calendar.mLocation.value());
        packed.put("ORGMAIL", calendar.mOrganizerEmail == null ? null : calendar.mOrganizerEmail.value());
        return packed.toString();
    }

    private static String compact(String dateTime) {
        return dateTime == null ? null : DateTimeUtils.convert3339to2445(dateTime);
    }

    /** The attendees as a packed address list ("Name" <address>), or null when none. */
    private static String attendees(ApplicationDataElement.Attendee[] attendees) {
        // A null array gives null; an array with no attendee that has an email gives the packed
        // form of an empty list.
        if (attendees == null) {
            return null;
        }
        StringBuilder list = new StringBuilder();
        for (ApplicationDataElement.Attendee attendee : attendees) {
            // Attendees without an email are left out; those without a name are listed by bare
            // address.
            if (attendee == null || attendee.mEmail == null) {
                continue;
            }
            if (list.length() > 0) {
                list.append(", ");
            }
            if (attendee.mName != null && !TextUtils.isEmpty(attendee.mName.value())) {
                // Backslashes are escaped before quotes so the backslash added before a quote is
                // not doubled: a name A"B becomes "A\"B".
                list.append('"').append(attendee.mName.value().replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\" <").append(attendee.mEmail.value()).append('>');
            } else {
                list.append(attendee.mEmail.value());
            }
        }
        // The built list is parsed and packed again so the stored form is that of Address.pack.
        return Address.pack(Address.parse(list.toString()));
    }

    private static boolean isCalendarFolder(MailboxEntity mailbox) {
        // A folder without a server id can't be named in a search, so it never counts as a
        // calendar folder here.
        return "Calendar".equals(MailboxEntity.getFolderClass(mailbox.getType()))
                && !TextUtils.isEmpty(mailbox.getServerId());
    }
}
