package com.brivirix.hd3.example;

import android.content.Context;

import com.brivirix.hd3.api.activesync.job.JobSync;
import com.brivirix.hd3.api.activesync.job.JobSyncFolderHierarchy;
import com.brivirix.hd3.api.activesync.job.JobSyncProxy;
import com.brivirix.hd3.api.activesync.ops.EasFolderManage;
import com.brivirix.hd3.api.activesync.ops.EasMailSender;
import com.brivirix.hd3.api.activesync.ops.EasValidate;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.FetchEmailItem;
import com.brivirix.hd3.domain.model.ValidateResult;
import com.brivirix.hd3.domain.platform.cypher.SecureStringKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * An example, not a test: what a caller of the library does against the stand-in Exchange
 * server, which runs in another terminal ({@code mvn -q compile exec:java}). It validates the
 * account, syncs the folder list and the Inbox, sends a message, and prints what came back.
 * Run with {@code mvn -q test -Dtest=StandInExample} (port from -Dstandin.port, else that of
 * stubs/standin.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class StandInExample {

    @Test
    public void run() throws Exception {
        Properties settings = new Properties();
        // The path is relative to the working directory, so the example must run from the
        // directory that holds stubs.
        try (InputStream in = new FileInputStream("stubs/standin.properties")) {
            settings.load(in);
        }
        // Takes the first entry of users as address:password. Only the first two parts are kept,
        // so a password containing ':' would be cut short.
        String[] user = settings.getProperty("users").split(",")[0].split(":");

        // The library's caller: a DomainFactory, the server's host settings and the account.
        Context context = RuntimeEnvironment.getApplication();
        DomainFactory factory = new DomainFactory(context);
        HostAuthEntity hostAuth = factory.getHostAuthRepository().createEmptyHostAuth();
        hostAuth.setAddress("127.0.0.1");
        // -Dstandin.port overrides the port of the properties file.
        hostAuth.setPort(Integer.parseInt(System.getProperty("standin.port", settings.getProperty("port"))));
        hostAuth.setLoginId(user[0]);
        hostAuth.setPassword(SecureStringKt.toSecureString(user[1]));
        factory.getHostAuthRepository().save(hostAuth);
        AccountEntity account = factory.getAccountRepository().createEmptyAccount();
        account.setEmailAddress(user[0]);
        account.setHostAuthKeyRecv(hostAuth.getId());
        account.setProtocolVersion("14.1");
        factory.getAccountRepository().save(account);

        // 1. Validate: OPTIONS, then Provision; 7 says the server has a policy for the user to accept.
        ValidateResult validated = new EasValidate(context, account, null, factory).validate(account.getId());
        System.out.printf("validate: result %d, protocol %s, policy: max attachment %s bytes%n",
                validated.getResultCode(), validated.getProtocolVersion(),
                validated.getPolicy() == null ? "-" : validated.getPolicy().getMaxAttachmentSize());
        // Re-read from the repository, so the later steps see the account as validation left it.
        account = factory.getAccountRepository().getAccount(account.getId());

        // 2. The folder list (FolderSync); the first job without a policy key provisions (449).
        EasFolderManage operation = new EasFolderManage(context, account, null, factory);
        int status = new JobSyncFolderHierarchy(context, account, hostAuth, operation, operation,
                (s, changed) -> System.out.printf("folder sync: status %d, changed %b%n", s, changed), factory)
                .run(account, operation.getAuth(true));
        // Lists the folders that the folder sync saved for the account.
        for (MailboxEntity folder : factory.getMailboxRepository().getMailboxReference(account.getId(), false)) {
            System.out.printf("  folder %s: %s (type %d)%n", folder.getServerId(), folder.getDisplayName(), folder.getType());
        }

        // 3. The Inbox (Sync): the first round gets a sync key, the next ones the mail.
        MailboxEntity inbox = factory.getMailboxRepository().getMailboxByAccountIdAndType(account.getId(), 0);
        MailSyncAdapter adapter = new MailSyncAdapter(factory, inbox);
        JobSyncProxy.Configure configure = new JobSyncProxy.Configure(new MailSyncConfigure(account),
                factory.getPolicyRepository().createNoPolicy(), false, 0);
        boolean initial;
        JobSync sync;
        // initial is taken before each run. A round that starts from sync key "0" is always
        // followed by another, and later rounds go on while more is available. Any status other
        // than 1 stops the loop. Each round builds a new JobSync.
        do {
            initial = "0".equals(adapter.getSyncKey());
            sync = new JobSync(context, operation, adapter, inbox.getServerId(), inbox.getType(), inbox.getFlags(),
                    configure, EASVersion.getProtocolVersionDouble(account.getProtocolVersion()), account, inbox,
                    hostAuth, new FocusedInboxSyncManager(context), factory);
            status = sync.run(account, operation.getAuth(true));
            System.out.printf("sync: status %d, key %s, more %b%n", status, adapter.getSyncKey(), sync.isMoreAvailable());
        } while (status == 1 && (initial || sync.isMoreAvailable()));
        for (long id : factory.getMessageRepository().getMessageIds(account.getId(), inbox.getId())) {
            MessageEntity message = factory.getMessageRepository().getMessage(id);
            System.out.printf("  mail %s: \"%s\" (%d attachments)%n", message.getServerId(),
                    factory.getMessageRepository().getSubject(id), message.getAttachments().size());
        }

        // 4. Send a message (SendMail) from the outbox.
        MailboxEntity outbox = factory.getMailboxRepository().getOrCreateMailboxByAccountIdAndType(account.getId(), 4);
        // The message is saved and its subject written before sending, because sendMail is given
        // only its id.
        MessageEntity message = factory.getMessageRepository().createEmptyMessage();
        message.setAccountKey(account.getId());
        message.setMailboxKey(outbox.getId());
        message.setTo(user[0]);
        message.setText("Sent through the stand-in.");
        factory.getMessageRepository().save(message);
        factory.getMessageRepository().updateEmailFetchItem(message.getId(),
                new FetchEmailItem.Builder().withSubject("Hello from the example").build());
        status = new EasMailSender(context, account, outbox, null, factory).sendMail(message.getId(), false);
        System.out.printf("send: status %d%n", status);
    }
}
