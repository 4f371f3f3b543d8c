/*
 * Fetches one message's full content from an Exchange ActiveSync server with an ItemOperations
 * Fetch request and writes the result into local storage. The constructor captures the account,
 * mailbox and message identifiers, along with policy and restriction state. makeupEASCommand
 * builds the request from the refreshed sync configuration. handleResponse stores the multipart
 * response in a field and then hands the parsed tree to parseElement. parseElement maps each
 * returned fetch to a stored message row, builds its metadata with createMessageEntity and derives
 * text and HTML bodies from inline, multipart or MIME data. It then updates the message, its body,
 * the inline images in the HTML and the full-text index.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;

import com.google.android.mail.common.base.Strings;
import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandItemOperations;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseItemOperations;
import com.brivirix.hd3.api.base.Assert;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.CollectionIdSelector;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.msmultipart.MultiPartResponse;
import com.brivirix.hd3.api.base.protocol.msmultipart.Parts;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MIMESupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.PartElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementSupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.manager.IFullMessageUpdater;
import com.brivirix.hd3.domain.meeting.MeetingResponseParser;
import com.brivirix.hd3.domain.model.BodyData;
import com.brivirix.hd3.domain.model.FetchEmailBody;
import com.brivirix.hd3.domain.model.FetchEmailItem;
import com.brivirix.hd3.domain.model.MessageBody;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.model.fulllupdater.UpdaterConfigure;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.domain.utils.InlineUtilities;
import com.brivirix.hd3.domain.utils.RFC2047;
import com.brivirix.hd3.domain.utils.mime.mail.Address;
import com.brivirix.nfm.NFMVeritas;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

import kotlin.Pair;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Job that fetches one message; the constructor prepares every field that makeupEASCommand and
 * parseElement later read, so one instance serves one request and response.
 */
public class JobFetchItemOperation extends Job {
    private static final String TAG = "JobFetchItem";

    /**
     * Sync configuration; makeupEASCommand calls fetchConfig on it before reading its body
     * preference and MIME fields.
     */
    private final JobSyncProxy.Configure mConfigure;
    /**
     * Server id of the mailbox the message belongs to; it also seeds the CollectionIdSelector.
     */
    private String mCollectionId;
    /**
     * Set only when an account is given; it selects single body preference mode and adds the two
     * Google inline passes after the body is stored.
     */
    private boolean mGoogleHost = false;
    /**
     * When true and attachment download is allowed, MIME bodies go through the full message
     * updater instead of the EML manager.
     */
    private boolean mRedownload = false;
    private boolean mUseSingleBodyPreference = false;

    String[] mBindArgument = new String[1];
    String[] mBindArguments = new String[2];

    private long mAccountId;
    /**
     * Server id of the message this job was built for; parseElement compares fetched entry ids
     * against it when the repository lookup finds no row.
     */
    private String mItemId;
    private String mServerType;
    /**
     * Local id and flags2 captured from the message at construction; they serve as the fallback
     * row when the entry id equals mItemId but the lookup returns nothing.
     */
    private long mMessageId;
    private int mFlags2;
    /**
     * Falls back to "unknown" when the job is built without an account.
     */
    private final String mRequiredAccountName;
    /**
     * When true, makeupEASCommand uses the longer Options form that also carries
     * RightsManagementSupport set to TRUE.
     */
    private boolean mIRMSupport;
    /**
     * Passed to updateMessageFts after a fetched item is stored.
     */
    private final int mMailboxType;
    /**
     * Read from the restriction repository; both MIME stream and MIME file parsing pass it to the
     * full message updater.
     */
    private final boolean mUseAttachmentEncryption;

    /**
     * Assigned by handleResponse before parseElement runs; when non-null, body content is read
     * from its parts by index, and its contents are consumed once parsing returns.
     */
    private MultiPartResponse mMultiPartResponse;
    /**
     * Comes from the account policy and stays false when there is no policy; it disables the
     * redownload path, is handed to the EML parser and turns off the updater's multiple flag.
     */
    private boolean mDisallowAttachmentDownload;
    /**
     * Supplies the flags applied to EnterpriseVault shortcut message classes in
     * createMessageEntity.
     */
    private NFMVeritas mVertias;

    private MessageRepository mMessageRepository;
    private AttachmentRepository mAttachmentRepository;
    private CategoryRepository mCategoryRepository;
    private final EmlManager mEMLManager;
    /**
     * Resolves the folder id of each returned fetch and builds the Fetch element sent in the
     * request.
     */
    private final CollectionIdSelector mCollectionIdSelector;

    /**
     * Requires non-null mailbox and msg; account may be null, in which case the name becomes
     * "unknown", Google detection and IRM support stay false, the server type is null and no
     * policy is loaded.
     */
    public JobFetchItemOperation(final Context context, final CommandNotifier handler,
                                 final AccountEntity account, final HostAuthEntity hostAuth,
                                 final JobSyncProxy.Configure configure,
                                 final MailboxEntity mailbox, final MessageEntity msg,
                                 boolean bRedownload,
                                 final DomainFactory factory) throws IOException {
        super(context, factory, handler);

        mConfigure = configure;
        mCollectionId = mailbox.getServerId();
        mMailboxType = mailbox.getType();
        mItemId = msg.getServerId();
        mAccountId = msg.getAccountKey();
        mRedownload = bRedownload;

        mMessageRepository = factory.getMessageRepository();
        mAttachmentRepository = factory.getAttachmentRepository();
        mCategoryRepository = factory.getCategoryRepository();
        mEMLManager = factory.getEmlManager();
        mCollectionIdSelector = new CollectionIdSelector(factory.getMailboxRepository(),
                account, mCollectionId, msg);

        if (account != null) {
            mRequiredAccountName = account.getEmailAddress();
        } else {
            mRequiredAccountName = "unknown";
        }

        if (account != null) {
            // hostAuth is dereferenced only when an account is present, so it must be non-null
            // whenever account is.
            mGoogleHost = ServerType.isGoogleHost(hostAuth.getAddress());
        }

        // IRM support flag of the account
        if (account != null && (account.getFlags() & 0x1000000) != 0) {
            mIRMSupport = true;
        } else {
            mIRMSupport = false;
        }

        // A null server type makes isGsuite and isMDaemon both return false.
        mServerType = (account != null) ? account.getServerType() : null;
        mMessageId = msg.getId();
        mFlags2 = msg.getFlags2();
        // mRestrictionRepository and mPolicyRepository are inherited from Job and must be ready
        // once super returns.
        mUseAttachmentEncryption = mRestrictionRepository.needInAppEncryption();
        mUseSingleBodyPreference = ServerType.isServerTypeUseSingleBodyPreference(mServerType, mGoogleHost);
        mDisallowAttachmentDownload = false; // always allowed by default.

        PolicyEntity policy = null;

        // A zero policy key skips the lookup, so attachment download stays allowed.
        if (account != null && account.getPolicyKey() != 0) {
            policy = mPolicyRepository.restorePolicyWithIdProxy(account.getPolicyKey());
        }

        mVertias = mRestrictionRepository.getVeritas(account);

        // If the policy lookup returns null, the default of allowing attachments is kept.
        if (policy != null) {
            mDisallowAttachmentDownload = policy.getDontAllowAttachments();
        }
    }

    /**
     * Only a SocketTimeoutException returns false; every other exception type returns true.
     */
    @Override
    public boolean isTrySyncAtException(Exception exception) {
        if (exception instanceof SocketTimeoutException) {
            return false;
        }

        return true;
    }

    /**
     * Copies the Properties of a fetch into a new item builder and always marks it fetch-loaded,
     * even when Properties is absent. Each field is set only when its element is present. Flags
     * from the message class are written first. Last-verb bits are then ORed into the same local
     * value and written again, so the final flags carry both. For example, a meeting request that
     * was forwarded ends with 4 | 0x80000.
     */
    private FetchEmailItem.Builder createMessageEntity(FetchElement fetch) {
        FetchEmailItem.Builder builder = FetchEmailItem.Builder.aFetchEmailItem();
        builder.withFetchLoaded(1);

        if (fetch.mProperties != null) {
            ApplicationDataElement.EmailProperties p = fetch.mProperties.mEmailProperties;

            if (p != null) {
                if (p.mBodyTruncated != null) {
                    // Any positive value sets fetch error 2; the AirSyncBase Body Truncated
                    // element further down can set the same error.
                    int truncated = p.mBodyTruncated.intValue();
                    if (truncated > 0) {
                        // truncated body
                        builder.withFlagsFetchError(2);
                    }
                }

                if (p.mBodySize != null) {
                    // todo default parser.
                }

                // Category names are turned into an index string through the category repository,
                // scoped to this account.
                if (p.mCategories != null && p.mCategories.mCategory != null) {
                    builder.withCategoryIndex(mCategoryRepository.createCategoryIndexesStr(mAccountId, CategoryElement.toStringList(p.mCategories.mCategory), true));
                }

                if (p.mImportance != null) {
                    String priority;
                    // Worked mapping: importance 2 gives priority "1", 0 gives "3", and anything
                    // else, such as 1, gives "2".
                    int importance = p.mImportance.enumValue();
                    // 2 = high, 0 = low
                    if (importance == 2) {
                        priority = "1";
                    } else if (importance == 0) {
                        priority = "3";
                    } else {
                        priority = "2";
                    }
                    builder.withPriority(priority);
                }

                if (p.mCc != null) {
                    // Recipient strings are parsed into Address objects and then packed into the
                    // stored list format; To and Reply-To follow the same pattern.
                    builder.withCcList(Address.pack(Address.parse(p.mCc.value())));
                }

                if (p.mDateReceived != null) {
                    // The received date uses the millis-to-millis parser, while the last verb time
                    // below uses parseEmailDateTimeToMillis.
                    builder.withTimestamp(DateTimeUtils.parseEmailDateTimeMillisToMillis(p.mDateReceived.value()));
                }

                if (p.mThreadTopic != null) {
                    builder.withThreadTopic(p.mThreadTopic.value());
                }

                if (p.mConversationId != null) {
                    builder.withConversationId(p.mConversationId.value());
                }

                if (p.mConversationIndex != null) {
                    builder.withConversationId(p.mConversationId.value());
                }

                if (p.mFrom != null) {
                    // The friendly form of the first parsed address becomes the display name; the
                    // packed From list keeps all parsed addresses.
                    final Address[] addresses = Address.parse(p.mFrom.value());
                    if (addresses != null && addresses.length > 0) {
                        builder.withDisplayName(addresses[0].toFriendly());
                    }
                    builder.withFromList(Address.pack(addresses));
                }

                int flag = 0;

                // Only the first matching branch applies. Request and cancel are exact matches,
                // and the rest are substring tests. "IPM.Note.SMIME.MultipartSigned" is tested
                // before "IPM.Note.SMIME" because the second is a substring of the first. Class
                // names containing "REPORT." get neither S/MIME bit.
                if (p.mMessageClass != null) {
                    String meetingType = p.mMessageClass.value();

                    if (meetingType.equals("IPM.Schedule.Meeting.Request")) {
                        flag |= 4;
                    } else if (meetingType.equals("IPM.Schedule.Meeting.Canceled")) {
                        flag |= 8;
                    } else if (meetingType.contains("IPM.Note.Rules.OofTemplate.Microsoft")) {
                        flag |= 0x8000000;
                    } else if (meetingType.contains("IPM.Note.SMIME.MultipartSigned")) {
                            if (!meetingType.contains("REPORT.")) {
                                flag |= 0x200000;
                            }
                    } else if (meetingType.contains("IPM.Note.SMIME")) {
                        if (!meetingType.contains("REPORT.")) {
                            flag |= 0x400000;
                        }
                    } else if (meetingType.contains("IPM.InfoPathForm")) {
                        flag |= 0x800000;
                    } else if (meetingType.contains("IPM.VoiceNotes")) {
                        flag |= 0x1000000;
                    } else if (meetingType.contains("IPM.Sharing")) {
                        flag |= 0x2000000;
                    } else if (meetingType.contains("IPM.Post.Rss")) {
                        flag |= 0x4000000;
                    } else if (meetingType.contains("IPM.Schedule.Meeting.Resp.Pos")) {
                        flag |= 0x40;
                    } else if (meetingType.contains("IPM.Schedule.Meeting.Resp.Tent")) {
                        flag |= 0x100;
                    } else if (meetingType.contains("IPM.Schedule.Meeting.Resp.Neg")) {
                        flag |= 0x80;
                    } else if (meetingType.contains("IPM.Note.EnterpriseVault.Shortcut")) {
                        // EnterpriseVault shortcuts take their bits from the Veritas object
                        // instead of a fixed value.
                        flag |= mVertias.getFlags();
                    }

                    // Written even when no class matched (flag 0); the last-verb block below may
                    // write it again with more bits.
                    builder.withFlags(flag);

                    // DMS state is kept apart from the flags and written only when non-zero.
                    // Queued and Error use substring tests, while Filed and Sent must match
                    // exactly, ignoring case.
                    int flagDMS = 0;

                    if (meetingType.contains("IPM.Note.WorkSite.Ems.Queued")) {
                        flagDMS = 5;
                    } else if (meetingType.equalsIgnoreCase("IPM.Note.WorkSite.Ems.Filed") ||
                            meetingType.equalsIgnoreCase("IPM.Note.WorkSite.Ems.Sent")) {
                        flagDMS = 3;
                    } else if (meetingType.contains("IPM.Note.Ems.WorkSite.Error")) {
                        flagDMS = 4;
                    }

                    if (flagDMS != 0) {
                        builder.withFlagsDMS(flagDMS);

                    }
                }

                if (p.mReplyTo != null) {
                    builder.withReplyToList(Address.pack(Address.parse(p.mReplyTo.value())));
                }

                if (p.mSubject != null) {
                    // Decodes RFC 2047 encoded-words in the subject before storing it.
                    builder.withSubject(RFC2047.decodeText(p.mSubject.value(), false));
                }

                if (p.mTo != null) {
                    builder.withToList(Address.pack(Address.parse(p.mTo.value())));
                }

                if (p.mLastVerbExecuted != null) {
                    // A non-numeric value throws NumberFormatException, which is not caught here
                    // and leaves parseElement.
                    int lastVerb = Integer.valueOf(p.mLastVerbExecuted.value());

                    // 1 = reply to sender, 2 = reply to all, 3 = forward
                    if (lastVerb == 1 || lastVerb == 2) {
                        // Reply and reply-all share one bit. Without a MessageClass, flag is still
                        // 0 here, so lastVerb 2 alone stores 0x40000.
                        flag |= 0x40000;
                    } else if (lastVerb == 3) {
                        flag |= 0x80000;
                    }

                    builder.withFlags(flag);
                }

                if (p.mLastVerbExecutionTime != null) {
                    builder.withLastReplyTime(DateTimeUtils.parseEmailDateTimeToMillis(p.mLastVerbExecutionTime.value()));
                }

                if (p.mDisplayTo != null) {
                    builder.withDisplayTo(p.mDisplayTo.value());
                }
            }

            // Reads the AirSyncBase Body element, which is separate from the EmailProperties body
            // text.
            if (fetch.mProperties.mBody != null) {
                BodyElement be = fetch.mProperties.mBody;
                if (be.mTruncated != null) {
                    String truncated = be.mTruncated.value();
                    // Truncated is parsed as a string; either "1" or a value that Boolean.valueOf
                    // reads as "true" sets the truncated error.
                    if (false == TextUtils.isEmpty(truncated) && ("1".equals(truncated) || Boolean.valueOf(truncated)))
                        builder.withFlagsFetchError(2);
                }
            }

            // Copies the rights management template and owner details, then builds a permission
            // bitmask in which each non-zero permission sets its own bit.
            RightsManagementLicenseElement rml = fetch.mProperties.mRMLicense;
            if (rml != null) {
                if (rml.mTemplateID != null) {
                    builder.withIrmId(rml.mTemplateID.value());
                }

                if (rml.mTemplateName != null) {
                    builder.withIrmName(rml.mTemplateName.value());
                }

                if (rml.mTemplateDescription != null) {
                    builder.withIrmDescription(rml.mTemplateDescription.value());
                }

                if (rml.mContentOwner != null) {
                    builder.withIrmOwner(rml.mContentOwner.value());
                }

                if (rml.mContentExpiryDate != null) {
                    // The fixed far-future date is stored as -1; any other value is parsed to
                    // milliseconds.
                    String value = rml.mContentExpiryDate.value();
                    if ("9999-12-30T23:59:59.999Z".equals(value)) {
                        // unlimited
                        builder.withIrmExpiration(-1L);
                    } else {
                        builder.withIrmExpiration(DateTimeUtils.parseEmailDateTimeToMillis(value));
                    }
                }

                // Worked example: Owner=1 and PrintAllowed=1, with no other permissions and no
                // expiry, give 0x1 | 0x40 = 0x41.
                long flags = 0;

                if (rml.mOwner != null && rml.mOwner.intValue() != 0) {
                    flags |= 1L;
                }

                if (rml.mEditAllowed != null && rml.mEditAllowed.intValue() != 0) {
                    flags |= 2L;
                }

                if (rml.mExportAllowed != null && rml.mExportAllowed.intValue() != 0) {
                    flags |= 4L;
                }

                if (rml.mExtractAllowed != null && rml.mExtractAllowed.intValue() != 0) {
                    flags |= 8L;
                }

                if (rml.mForwardAllowed != null && rml.mForwardAllowed.intValue() != 0) {
                    flags |= 0x10L;
                }

                if (rml.mModifyRecipientsAllowed != null && rml.mModifyRecipientsAllowed.intValue() != 0) {
                    flags |= 0x20L;
                }

                if (rml.mPrintAllowed != null && rml.mPrintAllowed.intValue() != 0) {
                    flags |= 0x40L;
                }

                if (rml.mProgrammaticAccessAllowed != null && rml.mProgrammaticAccessAllowed.intValue() != 0) {
                    flags |= 0x80L;
                }

                if (rml.mReplyAllAllowed != null && rml.mReplyAllAllowed.intValue() != 0) {
                    flags |= 0x100L;
                }

                if (rml.mReplyAllowed != null && rml.mReplyAllowed.intValue() != 0) {
                    flags |= 0x200L;
                }

                // The expiry bit is set for any non-empty expiry string, including the far-future
                // value stored as -1.
                if (rml.mContentExpiryDate != null && !TextUtils.isEmpty(rml.mContentExpiryDate.value())) {
                    flags |= 0x400L;
                }

                builder.withIrmFlags(flags);
            }
        }

        return builder;
    }

    /**
     * Builds a full message updater for the account. Its multiple flag is true only when
     * attachment download is allowed. The updater parses the MIME stream for messageId and stores
     * the resulting MessageBody on the builder. Returns text at index 0 and HTML at index 1. The
     * caller keeps ownership of the stream; this method does not close it.
     */
    private String[] getDataFromMimeStream(Context context, FetchEmailItem.Builder builder, long accountKey, long messageId,
                                           InputStream mime, boolean secureMsg, boolean useInAppEncryption, boolean replaceMeeting) {

        boolean multiple = !mDisallowAttachmentDownload;
        IFullMessageUpdater updater = mDomainFactory.
                createFullMessageUpdater(accountKey,
                        new UpdaterConfigure(multiple, useInAppEncryption, replaceMeeting));
        MessageBody body = updater.update(messageId, mime, secureMsg);
        builder.withMessageBody(body);
        // Callers rely on this order: index 0 becomes the strip body used for the snippet, and
        // index 1 becomes the HTML body.
        return new String[]{body.getText(), body.getHtml()};
    }

    /**
     * Opens the decoded MIME temp file as a buffered stream and parses it with replaceMeeting
     * false. The stream is closed in finally. Any exception is printed and not rethrown.
     */
    private String[] getDataFromMimeFile(Context context, FetchEmailItem.Builder builder, long accountKey, long messageId, File file, boolean secureMsg) {
        InputStream mime = null;
        try {
            mime = new BufferedInputStream(new FileInputStream(file));
            return getDataFromMimeStream(context, builder, accountKey, messageId, mime, secureMsg, mUseAttachmentEncryption, false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mime != null) {
                try {
                    mime.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after an exception; the caller then stores empty text and HTML for the
        // message.
        return new String[]{"", ""};
    }

    /**
     * Picks the parser for MIME body data. A user-requested redownload goes through the full
     * message updater when attachments are allowed; every other case uses the EML manager with a
     * meeting response parser. Both paths put the MessageBody on the builder and return text and
     * HTML.
     */
    private String[] getDataFromMIME(Context context, FetchEmailItem.Builder builder, long accountId,
                                     long messageId, BodyData mimeDatas, boolean saveLoadMore, boolean secureMsg) {
        InputStream mime = mimeDatas.getBodyStream();

        // When User select the Re-download Menu.
        if (mRedownload && !mDisallowAttachmentDownload) {
             // replaceMeeting is true only when the server type is Gmail.
             return getDataFromMimeStream(context, builder, accountId, messageId, mime, secureMsg, mUseAttachmentEncryption, isGsuite());
        } else {
            MeetingResponseParser parser = mDomainFactory.createMeetingResponseParserManager();
            // saveLoadMore receives the remote-draft flag that parseElement derives from flags2.
            MessageBody body = mEMLManager.emlParser(accountId, messageId, mServerType, saveLoadMore, parser, mimeDatas, mDisallowAttachmentDownload);
            builder.withMessageBody(body);
            return new String[]{body.getText(), body.getHtml()};
        }
    }

    /**
     * Returns the enum value of the top-level status. Per-fetch failures and skips are only logged
     * and do not change it. A fetch is processed only when its own status is SUCCESS, both its
     * folder id and entry id resolve, its mailbox exists locally and a message row is found for
     * it. Bodies are taken from the Body element first. Base64 message/rfc822 Data is used only
     * when nothing was set.
     */
    @Override
    public int parseElement(final TopLevelElement topElement) throws EASResponseException {
        ItemOperationsElement root = (ItemOperationsElement) topElement;
        StatusElement status = ItemOperationsElement.getStatus(root);

        // A missing top-level status throws instead of returning a code, after logging the schema
        // for diagnosis.
        if (status == null) {
            LogTimber.tag(TAG).wtf("invalid schema.\n" + root.toSchemaString());
            throw new EASResponseException("Null Sync status.");
        } else if (status == StatusElement.SUCCESS) {
            FetchElement[] fetches = ItemOperationsElement.getFetch(root);
            if (fetches != null) {
                for (final FetchElement fetch : fetches) {
                    StatusElement fetchStatus = fetch.getStatus();

                    if (fetchStatus == StatusElement.SUCCESS) {
                        // The selector decides which folder this fetch belongs to; a null result
                        // makes the fetch skip.
                        String folderId = mCollectionIdSelector.findFolderId(fetch);
                        String entryId = null;

                        // ServerId takes precedence over LongId as the entry id.
                        if (fetch.mServerId != null) {
                            entryId = fetch.mServerId.value();
                        } else if (fetch.mLongId != null) {
                            entryId = fetch.mLongId.value();
                        }

                        if (folderId != null && entryId != null) {
                            // A result of -1 means the folder has no local mailbox row, so the
                            // fetch is skipped.
                            final long mailboxId = mMailboxRepository.findMailBoxKey(mAccountId, folderId);

                            if (mailboxId != -1L) {
                                long emailId = -1L;
                                int flags2 = 0;

                                mBindArguments[0] = entryId;
                                mBindArguments[1] = String.valueOf(mailboxId);

                                Pair<Long, Integer> result =
                                        mMessageRepository.getMessageIdAndFlags2(mailboxId, entryId);

                                // When no row matches but the entry is this job's own item, the id
                                // and flags2 captured in the constructor are used.
                                if (result == null && TextUtils.equals(entryId, mItemId)) {
                                    emailId = mMessageId;
                                    flags2 = mFlags2;
                                } else if (result != null) {
                                    emailId = result.getFirst();
                                    flags2 = result.getSecond();
                                } else {
                                    // No stored row for an entry id other than mItemId; skip it.
                                    continue;
                                }

                                final FetchEmailItem.Builder fetchEmailBuilder = createMessageEntity(fetch);
                                if (fetchEmailBuilder != null) {
                                    boolean bSuccess = true;
                                    // Tracks whether the stored body is plain text; when true, the
                                    // inline attachment pass after storing is skipped.
                                    boolean bTextBody = false;
                                    FetchEmailBody.Builder b = new FetchEmailBody.Builder();
                                    // Holds text extracted from MIME; it stands in for the text
                                    // body when building the snippet if no text body is set.
                                    String stripBody = "";
                                    String snippet = "";

                                    if (fetch.mProperties != null) {
                                        ApplicationDataElement.EmailProperties p = fetch.mProperties.mEmailProperties;

                                        // TextBody
                                        if (p != null && p.mBody != null) {
                                            // This text may be cleared again below when a MIME or
                                            // HTML Body element is present.
                                            b.withTextBody(p.mBody.value());
                                            bTextBody = true;
                                        }

                                        // MultiPart HTMLBody, TEXTBody, FullBody
                                        String bodyType = "1";
                                        final BodyElement bodyElement = fetch.mProperties.mBody;
                                        Object mimeData = null;

                                        if (bodyElement != null) {
                                            if (bodyElement.mType != null) {
                                                bodyType = bodyElement.mType.value();
                                            }

                                            // With a multipart response, the body normally comes
                                            // from the part named by the Part element. MDaemon 16
                                            // and later instead reads the inline Data even in
                                            // multipart mode. Without a multipart response, the
                                            // inline Data is wrapped as stream data.
                                            if (mMultiPartResponse != null) {
                                                 // isOldMDaemon reads and parses the account's extra
                                                 // data on every call, so it is evaluated once per
                                                 // fetch here.
                                                 if (isMDaemon()) {
                                                     if (isOldMDaemon()) {
                                                         // MDaemon - old version < 16
                                                         mimeData = new BodyData.NormalData(getBodyString(fetch.mProperties.mPart, mMultiPartResponse), bodyType);
                                                     } else {
                                                         // MDaemon - new version >= 16
                                                         mimeData = new BodyData.NormalData(getBodyString(bodyElement), bodyType);
                                                     }
                                                 } else {
                                                     mimeData = new BodyData.NormalData(getBodyString(fetch.mProperties.mPart, mMultiPartResponse), bodyType);
                                                 }
                                            } else {
                                                // getBodyString returns null when the Body element
                                                // has no Data, so the wrapped value can be null.
                                                mimeData = new BodyData.StreamData(getBodyString(bodyElement), bodyType);
                                            }

                                            if (mimeData != null) {
                                                // 4 = MIME, 2 = HTML
                                                if (bodyType.equals("4")) {
                                                    // The remote-draft state is computed from the row's
                                                    // flags2 and passed to the parser as its
                                                    // saveLoadMore argument.
                                                    boolean remoteDraft = MessageEntity.isRemoteDraft(flags2);
                                                    // The secure state is taken from an intermediate
                                                    // build of the builder, using the IRM flags already
                                                    // set by createMessageEntity.
                                                    boolean secureMsg = isSecureMsg(fetchEmailBuilder.build());
                                                    String[] textAndHTML = getDataFromMIME(mContext, fetchEmailBuilder, mAccountId, mMessageId, (BodyData) mimeData, remoteDraft, secureMsg);

                                                    // MIME parsing yields both forms. The text goes to
                                                    // stripBody for the snippet, and the text body is
                                                    // cleared so only HTML is stored.
                                                    stripBody = textAndHTML[0];
                                                    b.withHtmlBody(textAndHTML[1]);
                                                    b.withTextBody(null);

                                                    // Remote drafts also store the same HTML as their
                                                    // full body.
                                                    if (MessageEntity.isRemoteDraft(flags2)) {
                                                        b.withFullBody(textAndHTML[1]);
                                                    }
                                                } else if (bodyType.equals("2")) {
                                                    b.withHtmlBody(((BodyData) mimeData).toBodyData());
                                                    b.withTextBody(null);

                                                    if (MessageEntity.isRemoteDraft(flags2)) {
                                                        b.withFullBody(((BodyData) mimeData).toBodyData());
                                                    }
                                                } else {
                                                    b.withHtmlBody(null);
                                                    b.withTextBody(((BodyData) mimeData).toBodyData());
                                                    if (MessageEntity.isRemoteDraft(flags2)) {
                                                        // For remote drafts, plain text is converted to HTML
                                                        // before being stored as the full body.
                                                        b.withFullBody(Strings.textToHtml(((BodyData) mimeData).toBodyData()));
                                                    }
                                                    bTextBody = true;
                                                }
                                            }
                                        }

                                        // MimeBody
                                        if (fetch.mProperties.mData != null && fetch.mProperties.mContentType != null) {
                                            // This path runs only when no Body branch set any body
                                            // part.
                                            if (b.isNotSet()) {
                                                String contentType = fetch.mProperties.mContentType.value();
                                                String base64 = fetch.mProperties.mData.value();

                                                // Only message/rfc822 content is handled; the Base64
                                                // data is decoded into a temp file and then parsed
                                                // from that file.
                                                if ("message/rfc822".equalsIgnoreCase(contentType)) {
                                                    File file = null;
                                                    FileOutputStream out = null;

                                                    boolean success = false;

                                                    try {
                                                        // Created in the file manager's cache directory; the
                                                        // second finally block below deletes it whether or
                                                        // not parsing succeeds.
                                                        file = File.createTempFile("mime", ".tmp", mFileManager.getCacheDir());

                                                        out = new FileOutputStream(file);
                                                        Base64InputStream in =
                                                                new Base64InputStream(new ByteArrayInputStream(base64.getBytes()), Base64.DEFAULT);
                                                        IOUtils.copy(in, out);
                                                        out.close();
                                                        out.flush();
                                                        // Becomes true only after the whole decoded copy is
                                                        // written; on failure no body is set from this data.
                                                        success = true;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        success = false;
                                                    } finally {
                                                        if (out != null) {
                                                            org.apache.commons.io.IOUtils.closeQuietly(out);
                                                        }
                                                    }

                                                    try {
                                                        if (success && file != null) {
                                                            boolean secureMsg = isSecureMsg(fetchEmailBuilder.build());
                                                            String[] textAndHTML = getDataFromMimeFile(mContext, fetchEmailBuilder, mAccountId, mMessageId, file, secureMsg);
                                                            stripBody = textAndHTML[0];
                                                            b.withHtmlBody(textAndHTML[1]);
                                                            b.withTextBody(null);

                                                            if (MessageEntity.isRemoteDraft(flags2)) {
                                                                b.withFullBody(textAndHTML[1]);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        if (file != null) {
                                                            file.delete();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // A text body is preferred as the snippet source; when it is
                                    // empty, the MIME-extracted strip text is used instead.
                                    FetchEmailBody body = b.build();
                                    String bodyData = body.getTextBody();

                                    if (!TextUtils.isEmpty(stripBody) && TextUtils.isEmpty(bodyData)) {
                                        bodyData = stripBody;
                                    }

                                    snippet = mMessageRepository.getSnippet(bodyData, body.getHtmlBody());
                                    fetchEmailBuilder.withSnippet(snippet);

                                    FetchEmailItem fetchEmail = fetchEmailBuilder.build();

                                    // The body, inline and full-text index updates run only when
                                    // the item update reports at least one changed row.
                                    if (mMessageRepository.updateEmailFetchItem(emailId, fetchEmail) > 0) {
                                        // Skipped when no body part was set, so an existing stored
                                        // body is left as it is.
                                        if (!b.isNotSet()) {

                                            // For HTML or MIME bodies with stored attachments, a
                                            // temporary MessageEntity carries the HTML and
                                            // attachment list through repository and
                                            // InlineUtilities processing. The processed HTML then
                                            // replaces the body. Google hosts get two extra passes
                                            // before the default and rich-text passes.
                                            if (false == bTextBody) {
                                                AttachmentEntity[] attachments = mAttachmentRepository.getAttachmentWithMessageId(emailId);
                                                if (attachments != null && attachments.length > 0) {
                                                    String htmlBody = body.getHtmlBody();
                                                    MessageEntity message = mMessageRepository.createEmptyMessage();
                                                    message.setHtml(htmlBody);

                                                    try {
                                                        ArrayList<AttachmentEntity> collects = Lists.newArrayList();
                                                        Collections.addAll(collects, attachments);
                                                        message.setAttachments(collects);
                                                        message.setId(emailId);
                                                        mMessageRepository.processInlineToNormalAttachmentIfNeed(message, true);

                                                        if (mGoogleHost) {
                                                            InlineUtilities.processGoogleInline(message);
                                                            InlineUtilities.processGoogleEmoticonInline(message);
                                                        }

                                                        InlineUtilities.processDefaultInline(message);
                                                        InlineUtilities.processRichTextInline(message);
                                                        b.withHtmlBody(message.getHtml());

                                                        if (MessageEntity.isRemoteDraft(flags2)) {
                                                            b.withFullBody(message.getHtml());
                                                        }

                                                        // The body is rebuilt only when every pass
                                                        // completes; an exception leaves the body from
                                                        // before inline processing to be stored below.
                                                        body = b.build();
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            }

                                            mMessageRepository.updateBody(emailId, body);
                                        }

                                        // The full-text index is updated even when no body was
                                        // stored.
                                        mMessageRepository.updateMessageFts(mMailboxType, emailId);
                                    }

                                    if (!bSuccess) {
                                        LogTimber.tag(TAG).wtf("ItemOperations[Fetch] failed.131091");
                                        return 131091;
                                    }

                                    LogTimber.tag(TAG).i("ItemOperations[Fetch] success.");
                                }
                            }
                        }
                    } else {
                        LogTimber.tag(TAG).wtf("ItemOperations[Fetch] failed.. " + fetchStatus);
                    }
                }
            } else {
                LogTimber.tag(TAG).wtf("ItemOperations failed. (fetches is null)");
            }
        } else {
            LogTimber.tag(TAG).wtf("ItemOperations[Fetch] failed. " + status);
        }

        // Reached for a failed top-level status or after all fetches are handled; it returns that
        // status's enum value.
        return status.enumValue();
    }

    /**
     * Returns true only when IRM flags are set and positive. Any non-zero permission or an expiry
     * string makes the message secure. A license with only a template id and no permissions gives
     * flags 0, so it is not secure.
     */
    private boolean isSecureMsg(FetchEmailItem email) {
        boolean secureMsg = false;
        if (email.getIrmFlags() != null) {
            if (email.getIrmFlags() > 0) {
                secureMsg = true;
            }
        }
        return secureMsg;
    }

    private void processInlineToNormalAttachmentIfNeed(Uri messageUri, MessageEntity message) {
    }

    /**
     * Builds a single-fetch ItemOperations command. Body preferences come from the freshly fetched
     * configuration and the single-preference setting. MIMESupport is omitted when the configured
     * value is 0. IRM-capable accounts use the longer Options form, which also requests rights
     * management support.
     */
    @Override
    protected EASCommandBase makeupEASCommand(final Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // Must run before any mConfigure field below is read, so the request reflects the current
        // settings.
        mConfigure.fetchConfig();

        BodyPreferenceElement[] bodyPreferences = JobSyncProxy.createBodyPreferenceElement(mConfigure.htmlEmailAllowed,
                mConfigure.bodyType,
                mConfigure.truncationSize,
                mConfigure.htmlTruncationSize,
                mConfigure.fetchMethod,
                mUseSingleBodyPreference);
        OptionsElement options;
        if (mIRMSupport) {
            options = new OptionsElement(
                    null,
                    null,
                    null,
                    null,
                    mConfigure.mimeSupport != 0
                            ? MIMESupportElement.createInstance(mConfigure.mimeSupport) : null,
                    bodyPreferences,
                    null,
                    RightsManagementSupportElement.createInstance(Boolean.TRUE)
            );
        } else {
            options = new OptionsElement(
                    null,
                    null,
                    mConfigure.mimeSupport != 0
                            ? MIMESupportElement.createInstance(mConfigure.mimeSupport) : null,
                    bodyPreferences
            );
        }

        // The selector decides how the item is addressed in the Fetch element, using the
        // collection id and message given at construction.
        FetchElement fetchItem = mCollectionIdSelector.createFetchElement(options);

        ItemOperationsElement fetchRequest = new ItemOperationsElement(new FetchElement[] { fetchItem });

        // The HTTP client is created from the properties passed in for this attempt.
        return new CommandItemOperations(mNetworkManager.createHttpClient(prop), getFileManager(), fetchRequest, null);
    }

    /**
     * Casts the request and response to their ItemOperations types and asserts both are non-null.
     * It records the multipart response and then parses. The multipart contents are consumed only
     * after parseElement returns normally; an exception from parsing propagates.
     */
    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        final RequestItemOperations req = (RequestItemOperations)request;
        final ResponseItemOperations resp = (ResponseItemOperations)response;

        Assert.assertNotNull(req);
        Assert.assertNotNull(resp);
        final ItemOperationsElement item = resp.getTopElement();
        // Must be assigned before parseElement, because body extraction reads this field to choose
        // between multipart parts and inline data.
        mMultiPartResponse = resp.getMultiPartResponse();

        if (item == null) {
            throw new EASResponseException("Empty ItemOperations response.");
        }

        int ret = parseElement(item);

        if (mMultiPartResponse != null) {
            mMultiPartResponse.consumeContents();
        }

        return ret;
    }

    /**
     * The Part value is used directly as an index into the parts array, defaulting to 1 when
     * absent. For example, Part 2 reads pp[2]. An index past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getBodyString(final PartElement part, final MultiPartResponse mpData) {
        int partNumber = part != null ? part.intValue() : 1;
        Parts[] pp = mpData.getParts();
        Parts partItem = pp[partNumber];
        return partItem.getContent();
    }

    /**
     * Returns the inline Data of the Body element, or null when the element carries none.
     */
    private String getBodyString(final BodyElement body) {
        return body.mData == null ? null : body.mData.value();
    }

    private boolean isGsuite() {
        // Comparing from the constant side means a null server type returns false instead of
        // throwing.
        if (ServerType.Gmail.getType().equals(mServerType)) {
            return true;
        }

        return false;
    }

    private boolean isMDaemon() {
        // Same null-safe comparison as isGsuite, here against the MDaemon server type.
        if (ServerType.MDaemon.getType().equals(mServerType)) {
            return true;
        }

        return false;
    }

    /**
     * Reads the first extra-data entry for the account as JSON and takes the major number of
     * X-MDAirSync-Version. A major below 16 counts as old: "15.5.2" gives 15 and true, while
     * "16.0" gives false. Having no entries, no key or an empty version returns false. Invalid
     * JSON or a non-numeric major is logged and also returns false.
     */
    private boolean isOldMDaemon() {
        List<String> accounts = mAccountRepository.getAccountExt(mAccountId, GeneralKey.EXTRA_DATA.toString());
        if (accounts != null && accounts.size() > 0) {
            try {
                JSONObject object = new JSONObject(accounts.get(0));
                String versions = object.optString("X-MDAirSync-Version");
                if (!TextUtils.isEmpty(versions)) {
                    LogTimber.tag(TAG).v("MDaemon ver: %s", versions);
                    // Only the first element of the split, the text before the first dot, is read.
                    String[] versionParts = versions.split("\\.", -1);
                    int major = Integer.valueOf(versionParts[0]);
                    if (major >= 16) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                LogTimber.tag(TAG).wtf(e, "unexpected.\n");
            }
        }

        return false;
    }
}
