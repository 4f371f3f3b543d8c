/*
 * Builds the mail program's repositories and managers once and holds them for its lifetime, so
 * every caller sharing one factory also shares the same instances. Repositories that need no
 * Context are built in field initializers. Those that need the Context, or other repositories, are
 * built in the constructor, in an order where each dependency already exists before it is passed
 * on. Getters return those shared instances, while each create method builds a new object per
 * call, wired to the shared repositories. Vendor reads one setting once, at construction.
 */
package com.brivirix.hd3.domain;

import android.content.Context;

import com.brivirix.hd3.domain.manager.AppAlarmManager;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.ConversationIdGenerator;
import com.brivirix.hd3.domain.manager.CrashReportManager;
import com.brivirix.hd3.domain.manager.DNSManager;
import com.brivirix.hd3.domain.manager.EWSManager;
import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.manager.EnvironmentManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.FullMessageUpdater;
import com.brivirix.hd3.domain.manager.IConversationIdGenerator;
import com.brivirix.hd3.domain.manager.IFullMessageUpdater;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.manager.PermissionManager;
import com.brivirix.hd3.domain.manager.SyncServiceManager;
import com.brivirix.hd3.domain.manager.UserAgentManager;
import com.brivirix.hd3.domain.meeting.MeetingResponseParser;
import com.brivirix.hd3.domain.model.fulllupdater.UpdaterConfigure;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.repository.CertificateKeyRepository;
import com.brivirix.hd3.domain.repository.CertificateRepository;
import com.brivirix.hd3.domain.repository.EasCommandRepository;
import com.brivirix.hd3.domain.repository.EasRecipientRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.repository.LDAPRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.repository.PeakScheduleRepository;
import com.brivirix.hd3.domain.repository.PolicyRepository;

/**
 * The storage and the services of the mail program, each created once: the caller creates one
 * factory with its Context and hands it to every operation and job.
 */
public class DomainFactory {

    /**
     * Field initializers run in textual order before the constructor body, so every repository
     * here is ready when the constructor passes it on.
     */
    private final HostAuthRepository mHostAuthRepository = new HostAuthRepository();
    private final AttachmentRepository mAttachmentRepository = new AttachmentRepository();
    private final CategoryRepository mCategoryRepository = new CategoryRepository();
    private final EasRecipientRepository mEasRecipientRepository = new EasRecipientRepository();
    /**
     * Uses mEasRecipientRepository, which is declared one line above; Java rejects a forward
     * reference by simple name in a field initializer, so these two lines can't swap.
     */
    private final CertificateRepository mCertificateRepository = new CertificateRepository(mEasRecipientRepository);
    private final CertificateKeyRepository mCertificateKeyRepository = new CertificateKeyRepository();
    private final EasCommandRepository mEasCommandRepository = new EasCommandRepository();
    private final LDAPRepository mLDAPRepository = new LDAPRepository();
    private final PeakScheduleRepository mPeakScheduleRepository = new PeakScheduleRepository();
    /**
     * Receives the same AttachmentRepository instance that the constructor later gives
     * MessageRepository, so calendar and message code share one attachment store.
     */
    private final CalendarRepository mCalendarRepository = new CalendarRepository(mAttachmentRepository);
    /**
     * These four need the Context or each other, so they are blank finals assigned in the
     * constructor rather than in initializers.
     */
    private final AccountRepository mAccountRepository;
    private final MessageRepository mMessageRepository;
    private final MailboxRepository mMailboxRepository;
    private final PolicyRepository mPolicyRepository;

    /**
     * Built in an initializer so it already exists when the constructor hands it to
     * EnvironmentManager and EWSManager.
     */
    private final UserAgentManager mUserAgentManager = new UserAgentManager();
    private final CrashReportManager mCrashReportManager = new CrashReportManager();
    private final FileManager mFileManager;
    private final NetworkManager mNetworkManager;
    private final ComplianceManager mComplianceManager;
    private final EnvironmentManager mEnvironmentManager;
    private final SyncServiceManager mSyncServiceManager;
    private final AppAlarmManager mAlarmManager;
    private final PermissionManager mPermissionManager;
    private final DNSManager mDnsManager;
    private final EWSManager mEWSManager;
    private final EmlManager mEmlManager;
    private final Vendor mVendor;

    /**
     * Each object is created exactly once per factory; building a second factory yields a
     * separate, unshared set of repositories and managers.
     */
    public DomainFactory(Context context) {
        // AccountRepository must come first, because MailboxRepository and PolicyRepository below
        // take it; reading a blank final before its assignment doesn't compile.
        mAccountRepository = new AccountRepository(context, mHostAuthRepository);
        mMessageRepository = new MessageRepository(context, mAttachmentRepository);
        mMailboxRepository = new MailboxRepository(mAccountRepository, mMessageRepository);
        mPolicyRepository = new PolicyRepository(context, mAccountRepository, mMailboxRepository);

        mFileManager = new FileManager(context);
        mNetworkManager = new NetworkManager(context);
        mComplianceManager = new ComplianceManager(context, mAccountRepository, mHostAuthRepository);
        mEnvironmentManager = new EnvironmentManager(context, mUserAgentManager);
        mSyncServiceManager = new SyncServiceManager(context);
        mAlarmManager = new AppAlarmManager(context);
        mPermissionManager = new PermissionManager(context);
        mDnsManager = new DNSManager(context);
        // Shares the host-auth, account and message repositories with the rest of the factory, and
        // the user-agent manager with EnvironmentManager.
        mEWSManager = new EWSManager(mHostAuthRepository, mAccountRepository, mMessageRepository, mUserAgentManager);
        mEmlManager = new EmlManager(mFileManager);
        // The vendor setting is read here once, so a later change to it is not seen by this
        // factory.
        mVendor = new Vendor(context);
    }

    /**
     * What the build of the mail program allows, from its "vendor" settings; downloading
     * attachments is allowed unless the setting says otherwise.
     */
    public static final class Vendor {
        /**
         * Fixed at construction and never reread.
         */
        private final boolean mAllowDownloadAttachment;

        Vendor(Context context) {
            // Reads the private "vendor" preferences file; if the key is absent, getBoolean
            // returns the default, true.
            mAllowDownloadAttachment = context.getSharedPreferences("vendor", Context.MODE_PRIVATE)
                    .getBoolean("allow_download_attachment", true);
        }

        public boolean isAllowDownloadAttachment() {
            return mAllowDownloadAttachment;
        }
    }

    /**
     * Every getter returns the single instance made at construction, the same object on each call.
     */
    public AccountRepository getAccountRepository() {
        return mAccountRepository;
    }

    public HostAuthRepository getHostAuthRepository() {
        return mHostAuthRepository;
    }

    public MailboxRepository getMailboxRepository() {
        return mMailboxRepository;
    }

    public MessageRepository getMessageRepository() {
        return mMessageRepository;
    }

    public AttachmentRepository getAttachmentRepository() {
        return mAttachmentRepository;
    }

    public PolicyRepository getPolicyRepository() {
        return mPolicyRepository;
    }

    public CalendarRepository getCalendarRepository() {
        return mCalendarRepository;
    }

    public CategoryRepository getCategoryRepository() {
        return mCategoryRepository;
    }

    public CertificateRepository getCertificateRepository() {
        return mCertificateRepository;
    }

    public CertificateKeyRepository getCertificateKeyRepository() {
        return mCertificateKeyRepository;
    }

    public EasCommandRepository getEasCommandRepository() {
        return mEasCommandRepository;
    }

    public EasRecipientRepository getEasRecipientRepository() {
        return mEasRecipientRepository;
    }

    public LDAPRepository getLDAPRepository() {
        return mLDAPRepository;
    }

    public PeakScheduleRepository getPeakScheduleRepository() {
        return mPeakScheduleRepository;
    }

    public FileManager getFileManager() {
        return mFileManager;
    }

    public NetworkManager getNetworkManager() {
        return mNetworkManager;
    }

    public UserAgentManager getUserAgentManager() {
        return mUserAgentManager;
    }

    public ComplianceManager getComplianceManager() {
        return mComplianceManager;
    }

    public CrashReportManager getCrashReportManager() {
        return mCrashReportManager;
    }

    /**
     * Returns the EnvironmentManager, which was built with the shared UserAgentManager.
     */
    public EnvironmentManager getEnvManager() {
        return mEnvironmentManager;
    }

    public SyncServiceManager getSyncServiceManager() {
        return mSyncServiceManager;
    }

    public AppAlarmManager getAlarmManager() {
        return mAlarmManager;
    }

    public PermissionManager getPermissionManager() {
        return mPermissionManager;
    }

    public DNSManager getDnsManager() {
        return mDnsManager;
    }

    public EWSManager getEWSManager() {
        return mEWSManager;
    }

    public EmlManager getEmlManager() {
        return mEmlManager;
    }

    public Vendor getVendor() {
        return mVendor;
    }

    /**
     * Builds a new generator on each call, bound to accountId and to the shared message and
     * mailbox repositories; nothing here caches it.
     */
    public IConversationIdGenerator createConversationIdGenerator(long accountId) {
        return new ConversationIdGenerator(accountId, mMessageRepository, mMailboxRepository);
    }

    /**
     * Builds a fresh parser on every call; it is given none of the factory's shared objects.
     */
    public MeetingResponseParser createMeetingResponseParserManager() {
        return new MeetingResponseParser();
    }

    /**
     * Builds a new updater on each call for one account and configuration, handing it the shared
     * file manager, message repository and attachment repository.
     */
    public IFullMessageUpdater createFullMessageUpdater(long accountKey, UpdaterConfigure configure) {
        return new FullMessageUpdater(accountKey, configure, mFileManager, mMessageRepository, mAttachmentRepository);
    }
}
