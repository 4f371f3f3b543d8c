/*
 * Builds the ActiveSync Sync request for one folder and reacts to how it turns out. The
 * constructor captures the protocol version, the folder type and flags derived from the account.
 * makeupSyncCommand reconfigures the shared Configure object for the class and collects pending
 * adds, changes and deletes from the target adapter. It then picks body preferences and an Options
 * layout by protocol version and server type, wraps them in a single Collection and returns a
 * CommandSync. isTrySyncAtException and checkProtocolErrorDuringSyncMIME only set mWbxmlError and
 * mMIMEError, which take effect on the next makeupSyncCommand call.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSync;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CommandsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeletesAsMovesElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.GetChangesElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MIMESupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.WindowSizeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPartPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.FetchRequest;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * Job that builds the Sync command for one folder and handles its response
 *
 */
public class JobSync extends JobSyncProxy {

    private final static String TAG = "JobSync";

    /**
     * Indicate mWbxmlError folder parsing failed by wbxml error
     */
    private boolean mWbxmlError = false;

    /**
     * Indicate mMIMEError folder parsing failed by MIME analysis error
     */
    private boolean mMIMEError = false;

    /**
     * SyncMimeErrorStatus allows us to handle SyncStatus.MIME_PROTOCOL_ERROR.
     * The MIME format is valid for synchronize the E-mail folder and HTML Email
     * format only !
     */
    private static final int SyncMimeErrorStatus = 4;

    /**
     * Minimum truncation size used when the MIME body is forced.
     */
    private static final int MIN_FORCE_MIME_SIZE = 5120;

    /**
     * Source of the EWS and MIME fetch requests returned by canFetchItems.
     */
    private final MessageRepository mMessageRepo;
    /**
     * Negotiated EAS version as a double, compared with EASVersion thresholds to choose the
     * Options layout, the SMS options and file-stream mode.
     */
    private double mProtocolVersion;
    /**
     * Per-class sync settings; config is reapplied at the start of every makeupSyncCommand call,
     * and its fields supply filter, truncation, body type, MIME values and window size.
     */
    private Configure mConfigure;
    /**
     * Numeric folder type; it decides DeletesAsMoves, whether the Options-array layout is used
     * (values below 64), and how SMS options are placed on servers older than 14.1.
     */
    private int mFolderType;
    private int mFolderFlags;
    /**
     * Account Server Type
     */
    private String mServerType;

    private AccountEntity mAccount;
    /**
     * True when the host address is recognized as Google; it blocks retries after any IOException
     * and selects the class-less Options form on EAS 12.0.
     */
    private boolean mGoogleHost;

    /**
     * Enable usage of {@link BodyPreferenceElement} in command for
     * certain server types why support it. This is distinct
     * version to MIME style BodyPreferenceElement.
     *
     * @see {@link #mUseForceMime}, {@link #mUseBodyPartPreference}
     */
    private boolean mUseSingleBodyPreference = false;

    /**
     * Indicate whether Information Rights Management is supported or currently enabled.
     * In {@link CommandSync}, IRM tags are requested only when this is set.
     */
    private boolean mIRMSupport;

    /**
     * Receives the senders of a sync that parsed with status 1, for inbox classification.
     */
    private final FocusedInboxSyncManager mPrioritySyncManager;

    /**
     * Request the E-mail body as MIME format.
     */
    private boolean mUseForceMime = false;

    /**
     * Request the body with BodyPartPreference on EAS 14.1+ Exchange servers.
     */
    private boolean mUseBodyPartPreference = false;

    /**
     * Reads everything that stays fixed for the life of the job. hostAuth is read directly, so it
     * must not be null. A null account gives an empty server type and no IRM support, so single
     * body preference is then derived from an empty server type and the Google flag.
     */
    public JobSync(final Context context,
                   final CommandNotifier interrupter,
                   final BaseJobSyncAdapter target,
                   final String collectionId,
                   final int folderType,
                   final int folderFlags,
                   final Configure configure,
                   final double protocolVersion,
                   final AccountEntity account,
                   final MailboxEntity mailbox,
                   final HostAuthEntity hostAuth,
                   final FocusedInboxSyncManager prioritySyncManager,
                   final DomainFactory domainFactory)
            throws IOException {
        super(context, interrupter, target, collectionId,
                account, mailbox, domainFactory);
        assert (null != configure);
        mConfigure = configure;
        mProtocolVersion = protocolVersion;
        mFolderType = folderType;
        mFolderFlags = folderFlags;
        mAccount = account;
        mGoogleHost = ServerType.isGoogleHost(hostAuth.getAddress());
        mServerType = (null != account) ? account.getServerType() : "";
        // 0x1000000: account flag for IRM support
        mIRMSupport = (null != account && (account.getFlags() & 0x1000000) != 0);
        mMessageRepo = domainFactory.getMessageRepository();
        mUseSingleBodyPreference = ServerType.isServerTypeUseSingleBodyPreference(mServerType, mGoogleHost);
        mPrioritySyncManager = prioritySyncManager;
    }

    /**
     * Starts from the parent's verdict and can only narrow it. When the parent allows a retry, a
     * client exception whose message contains "failed to find an id" sets mWbxmlError, so the next
     * build calls configParserError. The flag is set even if the retry is then refused because the
     * host is Google and the exception is an IOException. When the parent refuses, neither check
     * runs.
     */
    @Override
    public boolean isTrySyncAtException(Exception e) {
        boolean trySync = super.isTrySyncAtException(e);
        if (trySync) {
            // Remember a parser error so the next sync is configured for it.
            if (e instanceof EASClientException) {
                String msg = e.getMessage();
                if (null != msg && msg.contains("failed to find an id")) {
                    mWbxmlError = true;
                }
            }

            // If google host has some problem, don't try to sync again soon.
            if (mGoogleHost && e instanceof IOException) {
                LogTimber.tag(TAG).w("Don't sync (Google host)");
                return false;
            }
        }
        return trySync;
    }

    /**
     * True only for a non-null, non-empty list; an empty list therefore leaves the matching array
     * null instead of producing a zero-length one.
     */
    private boolean hasElements(List<?> list) {
        return list != null && list.size() > 0;
    }

    /**
     * Assembles one Sync request, and the order of steps matters. Configure is reset for the class
     * before the error flags adjust it. Local changes are gathered only if onCommandPrepare
     * returns true, yet onCommandExecuted is called either way. Body preferences and Options are
     * built before the collection, and file-stream mode is judged on the finished request.
     */
    @Override
    protected EASCommandBase makeupSyncCommand(final Properties prop,
                                               final BaseJobSyncAdapter target,
                                               final SyncKeyElement asSyncKey,
                                               final ClassElement asKlass,
                                               final CollectionIdElement asCollectionId)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException,
            SSLException, UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {
        final String className = asKlass.value();
        // Resets the per-class settings first, then layers the parser and MIME error adjustments
        // on top; because neither flag is cleared in this class, those adjustments are repeated on
        // every later build.
        mConfigure.config(className, mServerType);
        if (mWbxmlError) {
            mConfigure.configParserError();
        }

        if (mMIMEError) {
            mConfigure.configMIMEError();
        }

        AddElement[] asAddElements = null;
        ChangeElement[] asChangeElements = null;
        DeleteElement[] asDeleteElements = null;

        // Arrays left null here reach CommandsElement as null, meaning no Add, Change or Delete
        // entries of that kind.
        if (target.onCommandPrepare()) {
            final List<AddElement> addElements = target.getAddItemList();

            final List<DeleteElement> deleteElements = target.getDeleteItemList();

            final List<DeleteAndAddItem> deleteAndAddItemList = target.getDeleteAndAddItemList();

            final List<ChangeElement> changeElements;
            // When delete-and-add pairs exist, each pair is split into the add and delete lists
            // and the adapter's change list is ignored altogether. Example: two pairs plus three
            // plain adds give five adds, two more deletes and no changes. The lists returned by
            // the adapter are appended to in place, so here they must be non-null and modifiable.
            if ((null != deleteAndAddItemList) && (deleteAndAddItemList.size() > 0)) {
                changeElements = null;
                for (DeleteAndAddItem item : deleteAndAddItemList) {
                    AddElement addElement = item.getAddElement();
                    DeleteElement deleteElement = item.getDeleteElement();
                    addElements.add(addElement);
                    deleteElements.add(deleteElement);
                }
            } else {
                changeElements = target.getChangeItemList();
            }

            // Child changes and deletes are appended to the parent lists. After the pair path
            // above changeElements is null, so safeAppendElements returns the child change list by
            // itself.
            if (target.isSupportChildUpSyncItem()) {
                final List<ChangeElement> childChangeElements = target.getChildChangeItemList();
                final List<DeleteElement> childDeleteElements = target.getChildDeleteItemList();

                final List<ChangeElement> parentChangeElements = changeElements;
                final List<DeleteElement> parentDeleteElements = deleteElements;

                final List<ChangeElement> finalChangeElements = safeAppendElements(parentChangeElements, childChangeElements);
                final List<DeleteElement> mergedDeleteElements = safeAppendElements(parentDeleteElements, childDeleteElements);

                if (hasElements(addElements)) {
                    asAddElements = addElements.toArray(new AddElement[]{});
                }
                if (hasElements(finalChangeElements)) {
                    asChangeElements = finalChangeElements.toArray(new ChangeElement[]{});
                }
                if (hasElements(mergedDeleteElements)) {
                    asDeleteElements = mergedDeleteElements.toArray(new DeleteElement[]{});
                }
            } else {
                if (hasElements(addElements)) {
                    asAddElements = addElements.toArray(new AddElement[]{});
                }
                if (hasElements(changeElements)) {
                    asChangeElements = changeElements.toArray(new ChangeElement[]{});
                }
                if (hasElements(deleteElements)) {
                    asDeleteElements = deleteElements.toArray(new DeleteElement[]{});
                }
            }
        }
        // Runs whether or not onCommandPrepare returned true, so each prepare call is followed by
        // an executed call.
        target.onCommandExecuted();

        final CommandsElement asCommands = CommandsElement.createInstance(asAddElements,
                asDeleteElements, null, asChangeElements, null);

        final CollectionElement[] asCollection = new CollectionElement[1];
        GetChangesElement asGetChanges = null;
        // An upload-only sync asks the server not to send its own changes back.
        if (isOnlyUpSync()) {
            asGetChanges = GetChangesElement.createInstance(false);
        } else {
            asGetChanges = GetChangesElement.createInstance(true);
        }

        OptionsElement asOptions = null;
        // Start from the Configure values; the BodyPartPreference branch below may override both
        // of them.
        int mimeSupported = mConfigure.mimeSupport;
        int mimeTruncation = mConfigure.mimeTruncation;
        BodyPreferenceElement[] asBodyPreferences = null;
        BodyPartPreferenceElement[] asBodyPartPreferences = null;

        // Every condition must hold: the flag is set, no parser or MIME error has been recorded,
        // the class is Email, the version is at least 14.1 and the server is genuine Exchange.
        // Once an error has been recorded, the request falls back to the plain BodyPreference
        // path.
        if (mUseBodyPartPreference && !mWbxmlError && !mMIMEError
                && "Email".equalsIgnoreCase(mConfigure.className)
                && mProtocolVersion >= EASVersion.EAS_14_1.doubleValue()
                && ServerType.isGenuineExchange(mServerType)) {
            // BodyPartPreference in Sync command for EAS 14.1+ on Exchange.

            LogTimber.tag(TAG).v("MIME BodyPreference enabled ! %.1f, %s", mProtocolVersion, mServerType);

            LogTimber.tag(TAG).v("Configure.bodyType: %d", mConfigure.bodyType);
            LogTimber.tag(TAG).v("Configure.Mime.Support: %d, Truncation: %d",
                    mConfigure.mimeSupport, mConfigure.mimeTruncation);

            LogTimber.tag(TAG).v("Configure.truncationSize: %d", mConfigure.truncationSize);

            int bodyPreferenceSize = mConfigure.truncationSize;
            final int oldMimeTruncation = mConfigure.mimeTruncation;
            // A stored MIME truncation of 1 or less forces truncation 1 and a body size of 4096
            // for the MIME body preference; otherwise the configured truncationSize is used.
            // Example: mimeTruncation 0 with truncationSize 20000 gives 4096.
            if (oldMimeTruncation <= 1) {
                mimeTruncation = 1;
                bodyPreferenceSize = 4096;
            }

            // MIME configuration
            asBodyPreferences = createMIMEBodyPreferenceElement(bodyPreferenceSize);

            // Unless the body type is already 9 (Text/MIME), a BodyPartPreference is added and
            // MIME truncation is forced to 1, replacing whatever was chosen just above.
            if (mConfigure.bodyType != 9) {
                asBodyPartPreferences = createBodyPartPreferenceElement(
                        mConfigure.htmlTruncationSize,
                        mConfigure.fetchMethod);

                // MIME header mode.
                mimeTruncation = 1;
                LogTimber.tag(TAG).v("MIME header sync mode (BodyPartPreference)!");
            }

            // In this branch MIME data is requested for all messages, whatever
            // Configure.mimeSupport says.
            mimeSupported = MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES.enumValue();
        } else {
            LogTimber.tag(TAG).v("BodyPreference only enabled !");
            // Force the MIME format body for the E-mail class.
            if (true == mUseForceMime
                    && "Email".equalsIgnoreCase(mConfigure.className)) {
                LogTimber.tag(TAG).v("MIME format BodyPreference enabled !");

                mimeSupported = MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES.enumValue();
                mimeTruncation = JobSyncProxy.Configure.translateMIMETruncationEnum(
                        mConfigure.truncation > 4 ? mConfigure.truncation : 4);

                final int truncationSize = mConfigure.truncationSize > MIN_FORCE_MIME_SIZE ?
                        mConfigure.truncationSize : MIN_FORCE_MIME_SIZE;

                asBodyPreferences = createBodyPreferenceElement(
                        true,
                        9,/* Text/MIME */
                        truncationSize,
                        truncationSize,
                        mConfigure.fetchMethod,
                        true /* single body preference */);
            } else {
                asBodyPreferences = createBodyPreferenceElement(
                        mConfigure.htmlEmailAllowed,
                        mConfigure.bodyType,
                        mConfigure.truncationSize,
                        mConfigure.htmlTruncationSize,
                        mConfigure.fetchMethod,
                        mUseSingleBodyPreference);
            }

            // Keeps the HTML-in-MIME branch below reachable, since that branch applies only when
            // no BodyPartPreference was built.
            asBodyPartPreferences = null;
        }
        // Extension to treat HTML format in MIME style message.
        if ((false != mConfigure.isSupportHtmlInMimeFormat(className))
                && (asBodyPartPreferences == null)) {
            asOptions = OptionsElement.createMimeInstance(
                    mConfigure.filter,
                    mConfigure.truncation,
                    mConfigure.conflictResolvingMethod,
                    asBodyPreferences);

            // Prepare the controller for getting formatted message by HTML.
            mConfigure.prepareHtmlInMimeFormat(isRetried(), mConfigure.truncation);

        } else if (mProtocolVersion == EASVersion.EAS_12_0.doubleValue()
                && mGoogleHost) {
            // Google host on EAS 12.0 gets options without the class.
            asOptions = OptionsElement.createInstance(
                    mConfigure.filter,
                    mConfigure.truncation,
                    asBodyPreferences);

        } else if (mProtocolVersion >= EASVersion.EAS_14_0.doubleValue()) {
            // Clears mIRMSupport for any class other than Email; IRM is then requested only while
            // the field is still set. MIME truncation and support are passed only when the MIME
            // support value is non-zero.
            if (!"Email".equals(className)) {
                mIRMSupport = false;
            }
            asOptions = OptionsElement.createInstance(
                    mConfigure.filter,
                    mConfigure.conflictResolvingMethod,
                    (mimeSupported != 0) ? mimeTruncation : null,
                    (mimeSupported != 0) ? mimeSupported : null,
                    className,
                    null,
                    asBodyPreferences,
                    asBodyPartPreferences,
                    mIRMSupport ? Boolean.TRUE : null);
        } else {
            // Older versions take the MIME values straight from Configure, so the overrides
            // computed above are not used here.
            asOptions = OptionsElement.createInstance(
                    mConfigure.filter,
                    mConfigure.truncation,
                    null,
                    (0 != mConfigure.mimeSupport) ? mConfigure.mimeTruncation : null,
                    (0 != mConfigure.mimeSupport) ? mConfigure.mimeSupport : null,
                    asBodyPreferences);
        }

        /**
         * Folder types 6 and 3 don't treat deletes as moves; all other
         * folder types do.
         */
        DeletesAsMovesElement asDeletesAsMoves = null;
        if (mFolderType == 6 || mFolderType == 3) {
            asDeletesAsMoves = DeletesAsMovesElement.createInstance(false);
        } else {
            asDeletesAsMoves = DeletesAsMovesElement.createInstance(true);
        }

        // On interacting with Compliant-EAS-14.0 or newer server,
        // for folder types below 64.
        if ((mProtocolVersion >= EASVersion.EAS_14_0.doubleValue())
                && (64 > mFolderType)) {

            OptionsElement[] smsOptions = null;
            final boolean isRemoteOutbox = MailboxEntity.isRemoteOutbox(mFolderType,
                    asCollectionId.value());
            final boolean emailAllowed = !isRemoteOutbox && mConfigure.htmlEmailAllowed;

            // The remote outbox never requests HTML for SMS.
            asBodyPreferences = createSMSBodyPreferenceElement(
                    emailAllowed,
                    mConfigure.bodyType,
                    mConfigure.truncationSize);

            // SMS configuration element is always same.
            final OptionsElement asSmsOptions =
                    OptionsElement.createSMSInstance(mConfigure.filter, asBodyPreferences);

            // Servers without SMS support get only the regular options.
            if (!ServerType.isSMSSupported(mServerType)) {
                smsOptions = new OptionsElement[1];
                smsOptions[0] = asOptions;
            } else if (mProtocolVersion >= EASVersion.EAS_14_1.doubleValue()) {
                if (isRemoteOutbox) {
                    smsOptions = new OptionsElement[1];
                    smsOptions[0] = asSmsOptions;
                } else {
                    smsOptions = new OptionsElement[2];
                    smsOptions[0] = asSmsOptions;
                    smsOptions[1] = asOptions;
                }
            } else {
                if (0 != mFolderType && 5 != mFolderType && !isRemoteOutbox) {
                    smsOptions = new OptionsElement[1];
                    smsOptions[0] = asOptions;
                } else {
                    if (isRemoteOutbox) {
                        smsOptions = new OptionsElement[2];
                        smsOptions[0] = asSmsOptions;
                    } else {
                        smsOptions = new OptionsElement[2];
                        smsOptions[0] = asSmsOptions;
                        smsOptions[1] = asOptions;
                    }
                }
            }

            asCollection[0] = CollectionElement.createInstance(
                    asKlass,
                    asSyncKey,
                    asCollectionId,
                    null,
                    asDeletesAsMoves,
                    asGetChanges,
                    WindowSizeElement.createInstance(mConfigure.windowSize),
                    smsOptions,
                    asCommands,
                    null);
        } else {
            asCollection[0] = CollectionElement.createInstance(
                    asKlass,
                    asSyncKey,
                    null,
                    asCollectionId,
                    null,
                    asDeletesAsMoves,
                    asGetChanges,
                    WindowSizeElement.createInstance(mConfigure.windowSize),
                    asOptions,
                    asCommands);
        }

        // File-stream mode depends on the finished request, so it is decided only after the
        // collection exists.
        final SyncElement asSync = SyncElement.createInstance(asCollection);
        boolean useFileStreamMode = shouldBeFileStream(mProtocolVersion, asSync);
        LogTimber.tag(TAG).v("file stream mode : %b", useFileStreamMode);

        LogTimber.tag(TAG, mAccount.getId()).i("Sync config: " + mConfigure.toString());

        // The body type and size actually requested are handed to CommandSync along with the
        // request.
        String requestedBodyType = mConfigure.getEasRequestBodyType();
        int requestedBodySize = mConfigure.getEasTruncationSize();
        LogTimber.tag(TAG).v("Sync request body [type:%s, size:%d]", requestedBodyType, requestedBodySize);

        final CommandSync commandSync = new CommandSync(
                mNetworkManager.createHttpClient(prop),
                getFileManager(),
                asSync,
                asKlass,
                useFileStreamMode,
                requestedBodyType,
                requestedBodySize);

        return commandSync;
    }

    /**
     * Append elements if given elements are not null and not empty
     * @param parent target list
     * @param child list to append
     * @param <T> any element
     * @return appended list
     */
    private static <T> List<T> safeAppendElements(List<T> parent, List<T> child) {
        if (parent != null) {
            if (child != null && !child.isEmpty()) {
                parent.addAll(child);
            }
            return parent;
        }
        return child;
    }

    /**
     * True only on EAS 16.0 or later, and only when at least one Add in any collection carries
     * attachment contents; a null request or an older version gives false.
     */
    private boolean shouldBeFileStream(final double protocolVersion, final SyncElement asSync) {
        if (asSync == null) {
            return false;
        }

        if (protocolVersion < EASVersion.EAS_16_0.doubleValue()) {
            return false;
        }

        if (asSync.mCollections != null && asSync.mCollections.mCollection != null) {
            for (CollectionElement col : asSync.mCollections.mCollection) {
                if (col.mCommands != null && col.mCommands.mAdd != null) {
                    for (AddElement addItem : col.mCommands.mAdd) {
                        if (addItem.mApplicationData != null && addItem.mApplicationData.mAttachments != null && addItem.mApplicationData.mAttachments.hasContents()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Passes the target's senders for inbox classification only when the parent reports status 1,
     * and returns the parent's result unchanged.
     */
    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        int result = super.parseElement(topLevelElement);
        if (result == 1) {
            mPrioritySyncManager.inboxClassify(mTarget.getSenders());
        }

        return result;
    }

    /**
     * Only status 1 counts as success, the same value parseElement acts on.
     */
    public boolean isSuccess(int stat) {
        return stat == 1;
    }

    /**
     * Collects follow-up fetch requests for one mailbox. EWS requests are added when the vendor
     * disallows attachment download. MIME requests are added for Gmail servers, or when
     * HTML-in-MIME is supported and truncation is 9, or truncation is 0 with a non-zero account
     * truncation size. Both kinds may be added, and an empty list means nothing to fetch.
     */
    public List<FetchRequest> canFetchItems(AccountEntity account, String className, long mailboxKey) {
        final boolean supportHtml = mConfigure.isSupportHtmlInMimeFormat(className);
        final int truncationSize = account.getBodyTruncationSize();
        final boolean isGmailServer = ServerType.isGmailServer(account.getServerType());

        List<FetchRequest> fetchRequestList = Lists.newArrayList();

        // ===== EWS
        if (!mDomainFactory.getVendor().isAllowDownloadAttachment()) {
            fetchRequestList.addAll(mMessageRepo.getEwsFetchRequests(mailboxKey));
        }

        // ==== MIME
        // If server supports the HTML format message, check whether item can get MIME format message or not.
        // If current folder's option is MIME format, then need to get MIME format message.
        if (isGmailServer || (supportHtml && (mConfigure.truncation == 9
                || (mConfigure.truncation == 0 && truncationSize != 0)))) {
            fetchRequestList.addAll(mMessageRepo.getMIMEFetchRequests(mailboxKey));
        }

        return fetchRequestList;
    }

    /**
     * Returns true, and sets mMIMEError, only for status SyncMimeErrorStatus on a class configured
     * for HTML in MIME. The flag makes the next makeupSyncCommand call configMIMEError and rules
     * out the BodyPartPreference path.
     */
    public boolean checkProtocolErrorDuringSyncMIME(int status, String className) {
        if (status != SyncMimeErrorStatus) {
            return false;
        }

        // Only relevant when the request was configured as MIME format.
        if (false == mConfigure.isSupportHtmlInMimeFormat(className)) {
            return false;
        }

        // Indicate MIME analysis error in order to disable MIME/html in option element.
        mMIMEError = true;

        return true;
    }
}
