package com.brivirix.hd3.api.base.job;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.MeetingRequestElement;
import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.model.BodyData;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.MessageBody;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.domain.utils.MimeTable;
import com.brivirix.hd3.domain.utils.RFC2047;
import com.brivirix.hd3.domain.utils.mime.mail.Address;
import com.brivirix.hd3.utils.PackedString;
import com.brivirix.nfm.NFMVeritas;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Turns a message that a reply carries (its Email properties, AirSyncBase body and attachments and
 * rights management license: a search result or a fetched item) into an unsaved MessageEntity of
 * the account with its AttachmentEntity rows. Addresses are stored as packed lists, a meeting
 * request as the packed meeting data (UID, DTSTAMP, DTSTART, DTEND, TITLE, LOC, ORGMAIL), the
 * body as text and HTML (read from the MIME when the message came as MIME), with its subject,
 * sender and date received. The properties the MessageEntity has no field for (read state, the
 * Veritas shortcut flags) are not kept.
 */
public class EmailAdapterHelper {

    private static final String TAG = "EmailAdapterHelper";

    /** AttachmentEntity flag: a file the app keeps encrypted. */
    private static final int FLAG_IN_APP_ENCRYPTED = 0x2000;
    /** AirSyncBase Method of an attachment that is an embedded message. */
    private static final int METHOD_EMBEDDED_MESSAGE = 5;
    /** MS-OXOCAL PidLidGlobalObjectId: the Data field (after a 40 byte header) may hold a vCal UID. */
    private static final int GLOBAL_OBJECT_ID_HEADER = 40;
    private static final byte[] VCAL_UID = "vCal-Uid\u0001\u0000\u0000\u0000".getBytes(StandardCharsets.US_ASCII);

    private final MessageRepository mMessageRepository;
    private final AttachmentRepository mAttachmentRepository;
    private final EmlManager mEmlManager;
    private final long mAccountId;
    private final boolean mPolicyAllowsHtml;
    private final String mEmailAddress;
    private final String mServerType;
    private final double mProtocolVersion;

    /**
     * @param context      unused: the helper needs no Android resource
     * @param veritas      unused: the MessageEntity has no message flags to set them on
     * @param host         unused: the request decided the body format for the host already
     * @param policy       the account's policy (null when none): it may forbid HTML bodies
     * @param emailAddress the account's own address (for a message it got as Bcc)
     */
    public EmailAdapterHelper(Context context, DomainFactory factory, NFMVeritas veritas, AccountEntity account,
                              String host, PolicyEntity policy, String emailAddress, String serverType,
                              double protocolVersion) {
        mMessageRepository = factory.getMessageRepository();
        mAttachmentRepository = factory.getAttachmentRepository();
        mEmlManager = factory.getEmlManager();
        mAccountId = account.getId();
        mPolicyAllowsHtml = policy == null || !policy.getDontAllowHtml();
        mEmailAddress = emailAddress;
        mServerType = serverType;
        mProtocolVersion = protocolVersion;
    }

    /**
     * The message of one item of a reply, not saved; its mailbox keys are left to the caller.
     *
     * @param bodyType                the body type the item was asked in ("1" text, "2" HTML, "4"
     *                                MIME): with "4" the MIME is read first
     * @param allowHtml               whether the HTML body is kept (else it is kept as text)
     * @param useAttachmentEncryption whether attachments are kept encrypted in the app
     */
    public MessageEntity createMessage(String serverId, ApplicationDataElement.EmailProperties email,
                                       BodyElement body, AttachmentsElement attachments,
                                       RightsManagementLicenseElement license, String bodyType,
                                       boolean allowHtml, boolean useAttachmentEncryption) {
        MessageEntity message = mMessageRepository.createEmptyMessage();
        message.setAccountKey(mAccountId);
        message.setServerId(serverId);

        if (email != null) {
            String subject = email.mSubject == null ? null : RFC2047.decodeText(email.mSubject.value(), false);
            message.setSubject(subject);
            if (email.mFrom != null) {
                Address[] from = Address.parse(email.mFrom.value());
                if (from.length > 0) {
                    message.setDisplayName(from[0].toFriendly());
                }
                message.setFrom(Address.pack(from));
            }
            if (email.mDateReceived != null) {
                message.setTimestamp(DateTimeUtils.parseEmailDateTimeMillisToMillis(email.mDateReceived.value()));
            }
            message.setTo(addresses(email.mTo));
            message.setCc(addresses(email.mCc));
            message.setBcc(addresses(email.mBcc));
            if (message.getBcc() == null && intValue(email.mReceivedAsBcc) == 1 && !TextUtils.isEmpty(mEmailAddress)) {
                message.setBcc(mEmailAddress);
            }
            if (email.mConversationId != null) {
                message.setConversationId(email.mConversationId.value());
            }
            if (email.mMeetingRequest != null) {
                message.setMeetingInfo(meetingInfo(email.mMeetingRequest, subject));
                message.setSensitivity(Math.max(0, intValue(email.mMeetingRequest.mSensitivity)));
            }
            if (intValue(email.mIsDraft) == 1) {
                message.setFlags2(message.getFlags2() | MessageEntity.FLAG2_REMOTE_DRAFT);
            }
        }

        MessageBody messageBody = readBody(email, body, "4".equals(bodyType));
        String text = messageBody.getText();
        String html = messageBody.getHtml();
        if (html != null && !(allowHtml && mPolicyAllowsHtml)) {
            if (text == null) {
                text = htmlToText(html);
            }
            html = null;
        }
        message.setText(text);
        message.setHtml(html);

        // Protected content whose license doesn't let it be copied out stays encrypted in the app.
        boolean protectedContent = license != null && license.mExtractAllowed != null
                && license.mExtractAllowed.intValue() == 0;
        message.setAttachments(createAttachments(mAttachmentRepository, mAccountId, attachments,
                useAttachmentEncryption || protectedContent));
        return message;
    }

    /**
     * The bodies of the message: from its MIME (fetched apart, the MIMEData of EAS 2.5, or an
     * AirSyncBase body of type 4) or from its body (AirSyncBase, or the Email body of EAS 2.5).
     */
    private MessageBody readBody(ApplicationDataElement.EmailProperties email, BodyElement body, boolean mimeFirst) {
        boolean legacy = mProtocolVersion < EASVersion.EAS_12_0.doubleValue();
        String mime = null;
        if (email != null && email.mTempMimeData != null) {
            mime = new String(email.mTempMimeData, StandardCharsets.UTF_8);
        } else if (legacy && email != null && email.mMimeData != null) {
            mime = email.mMimeData.value();
        }
        MessageBody fromBody = legacy
                ? new MessageBody(email == null || email.mBody == null ? null : email.mBody.value(), null)
                : readBody(mEmlManager, mAccountId, mServerType, body);
        boolean bodyFound = fromBody.getText() != null || fromBody.getHtml() != null;
        if (mime != null && (mimeFirst || !bodyFound)) {
            return mEmlManager.emlParser(mAccountId, -1, mServerType, false, null,
                    new BodyData.NormalData(mime, "4"), false);
        }
        return fromBody;
    }

    /**
     * The bodies of an AirSyncBase body: its data as text (type 1) or HTML (type 2), or read from
     * the MIME (type 4); none for RTF or a body without data.
     */
    static MessageBody readBody(EmlManager emlManager, long accountId, String serverType, BodyElement body) {
        if (body == null || body.mData == null) {
            return new MessageBody(null, null);
        }
        String data = body.mData.value();
        if (body.mType == null || body.mType == TypeElement.PLAIN_TEXT) {
            return new MessageBody(data, null);
        } else if (body.mType == TypeElement.HTML) {
            return new MessageBody(null, data);
        } else if (body.mType == TypeElement.MIME) {
            return emlManager.emlParser(accountId, -1, serverType, false, null, new BodyData.StreamData(data, "4"), false);
        }
        LogTimber.tag(TAG, accountId).d("body of type %s not kept", body.mType.value());
        return new MessageBody(null, null);
    }

    /**
     * The attachment rows of an item's attachments (those with a name and a file reference),
     * unsaved. Inline images (not TIFF) get their content id, other inline parts keep it as rich
     * attachment id.
     *
     * @param keepEncrypted whether the files are kept encrypted in the app (flag 0x2000)
     */
    static List<AttachmentEntity> createAttachments(AttachmentRepository repository, long accountId,
                                                    AttachmentsElement attachments, boolean keepEncrypted) {
        List<AttachmentEntity> entities = new ArrayList<>();
        if (attachments == null || attachments.mAttachment == null) {
            return entities;
        }
        for (AttachmentElement element : attachments.mAttachment) {
            if (element == null || element.mDisplayName == null || element.mFileReference == null) {
                continue;
            }
            AttachmentEntity attachment = repository.createEmptyAttachment();
            String fileName = RFC2047.decodeText(element.mDisplayName.value());
            attachment.setAccountKey(accountId);
            attachment.setFileName(fileName);
            attachment.setLocation(element.mFileReference.value());
            attachment.setEncoding("base64");
            attachment.setSize(Math.max(0, longValue(element.mEstimatedDataSize)));
            attachment.setMimeType(intValue(element.mMethod) == METHOD_EMBEDDED_MESSAGE
                    ? "message/rfc822" : MimeTable.getMimeType(fileName));

            String contentId = element.mContentId == null ? null
                    : element.mContentId.value().replace("<", "").replace(">", "");
            if (intValue(element.mIsInline) == 1 && !TextUtils.isEmpty(contentId)) {
                String mimeType = attachment.getMimeType();
                if (mimeType != null && mimeType.startsWith("image") && !"image/tiff".equals(mimeType)) {
                    attachment.setContentId(contentId);
                } else {
                    attachment.setRichAttachment(contentId);
                }
            }
            if (keepEncrypted) {
                attachment.setFlags(attachment.getFlags() | FLAG_IN_APP_ENCRYPTED);
            }
            entities.add(attachment);
        }
        return entities;
    }

    /** The packed meeting data of a meeting request; times in the compact UTC form. */
    static String meetingInfo(MeetingRequestElement meeting, String title) {
        PackedString packed = new PackedString();
        if (meeting.mGlobalObjId != null) {
            packed.put("UID", uidOf(meeting.mGlobalObjId.value()));
        }
        packed.put("DTSTAMP", meeting.mDtStamp == null ? null
                : DateTimeUtils.convertEmailDateTimeToCalendarDateTime(meeting.mDtStamp.value()));
        packed.put("DTSTART", meeting.mStartTime == null ? null
                : DateTimeUtils.convertEmailDateTimeToCalendarDateTime(meeting.mStartTime.value()));
        packed.put("DTEND", meeting.mEndTime == null ? null
                : DateTimeUtils.convertEmailDateTimeToCalendarDateTime(meeting.mEndTime.value()));
        packed.put("TITLE", title);
        packed.put("LOC", meeting.mLocation == null ? null : meeting.mLocation.value());
        if (meeting.mOrganizer != null) {
            Address[] organizer = Address.parse(meeting.mOrganizer.value());
            packed.put("ORGMAIL", organizer.length > 0 ? organizer[0].getAddress() : meeting.mOrganizer.value());
        }
        return packed.toString();
    }

    /**
     * The iCalendar UID of a meeting's GlobalObjId (base64 of PidLidGlobalObjectId, MS-OXOCAL):
     * the vCal UID it carries, else the id in upper-case hex.
     */
    private static String uidOf(String globalObjId) {
        byte[] id;
        try {
            id = Base64.getMimeDecoder().decode(globalObjId.trim());
        } catch (IllegalArgumentException e) {
            return globalObjId;
        }
        int start = GLOBAL_OBJECT_ID_HEADER + VCAL_UID.length;
        boolean vcal = id.length > start;
        for (int i = 0; vcal && i < VCAL_UID.length; i++) {
            vcal = id[GLOBAL_OBJECT_ID_HEADER + i] == VCAL_UID[i];
        }
        if (vcal) {
            int end = start;
            while (end < id.length && id[end] != 0) {
                end++;
            }
            return new String(id, start, end - start, StandardCharsets.US_ASCII);
        }
        StringBuilder hex = new StringBuilder(id.length * 2);
        for (byte b : id) {
            hex.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        }
        return hex.toString();
    }

    private static String addresses(StringElement list) {
        return list == null ? null : Address.pack(Address.parse(list.value()));
    }

    private static String htmlToText(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /** The number, or -1 when it is missing or no number. */
    static int intValue(IntegerElement element) {
        return (int) longValue(element);
    }

    private static long longValue(IntegerElement element) {
        if (element == null) {
            return -1;
        }
        try {
            return Long.parseLong(element.value().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
