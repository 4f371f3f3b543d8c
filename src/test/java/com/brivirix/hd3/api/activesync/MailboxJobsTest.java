/*
 * Drives the mailbox jobs and operations against the fixture's server the way a caller would, then
 * checks both the returned codes and what ended up in the repositories. Each test starts from a
 * fresh StandInFixture whose account is saved first. Tests that need other server settings close
 * it and build a new one from modified settings. Most tests first run a folder sync so that the
 * mailboxes exist. They then use the helpers at the end: syncMail repeats JobSync until the server
 * has no more and returns the stored messages by subject, while outgoing and send put a message in
 * the outbox and pass it to EasMailSender. Mailboxes are looked up by type number: 0 is the Inbox
 * and 6 is Deleted Items, as the folder test asserts.
 */
package com.brivirix.hd3.api.activesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobEstimate;
import com.brivirix.hd3.api.activesync.job.JobFetchItemOperation;
import com.brivirix.hd3.api.activesync.job.JobFetchSMIMEItemOperation;
import com.brivirix.hd3.api.activesync.job.JobFetchSMIMESync;
import com.brivirix.hd3.api.activesync.job.JobMeetingResponse;
import com.brivirix.hd3.api.activesync.job.JobMimeFetchSync;
import com.brivirix.hd3.api.activesync.job.JobSync;
import com.brivirix.hd3.api.activesync.job.JobSyncProxy;
import com.brivirix.hd3.api.activesync.job.JobUpdateFolder;
import com.brivirix.hd3.api.activesync.ops.EasAttachmentSync;
import com.brivirix.hd3.api.activesync.ops.EasFolderManage;
import com.brivirix.hd3.api.activesync.ops.EasItemOperations;
import com.brivirix.hd3.api.activesync.ops.EasMailSender;
import com.brivirix.hd3.api.activesync.ops.EasMoveMessage;
import com.brivirix.hd3.api.activesync.ops.EasPing;
import com.brivirix.hd3.api.activesync.ops.EasProvision;
import com.brivirix.hd3.api.activesync.ops.EasValidate;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.FetchEmailItem;
import com.brivirix.hd3.domain.model.ValidateResult;
import com.brivirix.hd3.domain.platform.cypher.SecureStringKt;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.example.MailSyncAdapter;
import com.brivirix.hd3.example.MailSyncConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The jobs and operations on the mailbox, run as their caller runs them against the stand-in
 * Exchange server: validation, provisioning, the folder list and folder changes, mail sync,
 * fetches, sending, moves, emptying a folder, ping, and the errors the jobs report.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxJobsTest {

    /**
     * Replaced by tests that need other settings; tearDown closes whichever fixture is current.
     */
    private StandInFixture f;
    /**
     * Bound to the current fixture's factory. A test that replaces the fixture and then reads
     * messages must fetch it again, as the meeting test does.
     */
    private MessageRepository mMessages;

    @Before
    public void setUp() throws Exception {
        f = new StandInFixture();
        // the user reads mail as plain text
        f.account.setUserAllowHtmlEmail(false);
        // Saved so that jobs which reload the account by id see the plain-text setting.
        f.factory.getAccountRepository().save(f.account);
        mMessages = f.factory.getMessageRepository();
    }

    @After
    public void tearDown() {
        // Closed after each test, so the next one starts from a new fixture.
        f.close();
    }

    @Test
    public void validateAsksToAcceptTheServersPolicy() {
        // Runs the whole validation for the saved account, with null for the third constructor
        // argument.
        ValidateResult result = new EasValidate(f.context, f.account, null, f.factory).validate(f.account.getId());
        // 7: the server has a policy, all of it supported, which the user is to accept
        assertEquals(7, result.getResultCode());
        // The protocol version that validation settled on with the server.
        assertEquals("16.1", result.getProtocolVersion());
        // The policy's attachment limit, as the server sent it.
        assertEquals(10485760, result.getPolicy().getMaxAttachmentSize());
    }

    @Test
    public void validateReportsAServerCertificateThatIsNotTrusted() throws Exception {
        // Binding port 0 yields a free port. Closing the socket releases it so the new fixture can
        // serve HTTPS on it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The old fixture is closed before another is built in its place.
        f.close();
        Properties settings = StandInFixture.settings();
        settings.setProperty("autodiscover.httpsPort", String.valueOf(port));
        f = new StandInFixture(settings);
        // The account's host settings are pointed at that port with SSL and saved, because
        // validation reads them from the repository.
        f.hostAuth.setPort(port);
        f.hostAuth.setFlags(HostAuthEntity.FLAG_SSL);
        f.factory.getHostAuthRepository().save(f.hostAuth);
        // 56: the certificate error, which lets the user choose to trust the server
        assertEquals(56, new EasValidate(f.context, f.account, null, f.factory).validate(f.account.getId()).getResultCode());
    }

    @Test
    public void jobWithoutPolicyKeyProvisionsAndSucceeds() throws Exception {
        // A new account has no policy key.
        assertTrue(TextUtils.isEmpty(f.factory.getAccountRepository().getSecurityKey(f.account.getId())));
        // The helper's argument receives whether the folder list changed; null means the caller
        // does not need it.
        assertEquals(1, f.folderSync(null));
        // The folder sync job got a policy key through provisioning on its own, with no separate
        // provisioning call.
        assertFalse(TextUtils.isEmpty(f.factory.getAccountRepository().getSecurityKey(f.account.getId())));
    }

    @Test
    public void folderSyncStoresTheFoldersThenOnlyChanges() throws Exception {
        boolean[] changed = new boolean[1];
        assertEquals(1, f.folderSync(changed));
        assertTrue(changed[0]);
        assertEquals("Inbox", mailbox(0).getDisplayName());
        assertEquals("Deleted Items", mailbox(6).getDisplayName());
        assertEquals("Calendar", mailbox(MailboxEntity.TYPE_CALENDAR).getDisplayName());
        // The whole folder list is stored: nine mailboxes.
        assertEquals(9, f.factory.getMailboxRepository().getMailboxReference(f.account.getId(), false).size());
        // The second run starts from the stored folder sync key and reports no change.
        assertEquals(1, f.folderSync(changed));
        assertFalse(changed[0]);
    }

    @Test
    public void foldersAreCreatedRenamedMovedAndDeleted() throws Exception {
        f.folderSync(null);
        EasFolderManage manage = new EasFolderManage(f.context, account(), null, f.factory);
        assertEquals(1, manage.createFolder(mailbox(0).getServerId(), "Projects"));
        // Creating the same name under the same parent again returns 2, not the 1 of the first
        // create.
        assertEquals(2, manage.createFolder(mailbox(0).getServerId(), "Projects"));
        MailboxEntity projects = folderNamed("Projects");
        assertEquals(mailbox(0).getServerId(), projects.getParentServerId());
        // The rename and then the move to the root each return 1 and are stored locally, so
        // folderNamed finds the new name.
        assertEquals(1, manage.renameFolder(projects, "Plans"));
        assertEquals(1, manage.moveRootFolder(folderNamed("Plans")));
        // renamed and moved back under the Inbox in one update
        JobUpdateFolder update = new JobUpdateFolder(f.context, manage, account(), folderNamed("Plans"), mailbox(0), "Ideas", f.factory);
        // A single JobUpdateFolder carries both the new name and the new parent, and the
        // assertions after it check both.
        assertEquals(1, update.run(account(), manage.getAuth(true)));
        assertEquals(mailbox(0).getServerId(), folderNamed("Ideas").getParentServerId());
        // Deleting the Inbox returns 3, unlike the 1 of deleting a user folder.
        assertEquals(3, manage.deleteFolder(mailbox(0)));
        assertEquals(1, manage.deleteFolder(folderNamed("Ideas")));
        assertNull(folderNamed("Ideas"));
        // the folder list anew: the server moved the folder into Deleted Items
        f.factory.getAccountRepository().updateSyncKey(account(), "0");
        f.folderSync(null);
        assertEquals(mailbox(6).getServerId(), folderNamed("Ideas").getParentServerId());
    }

    @Test
    public void mailSyncStoresTheInboxWhoseMeetingRequestIsAnswered() throws Exception {
        f.close();
        Properties settings = StandInFixture.settings();
        // Seeds the server with the meeting request that DirectoryJobsTest also uses.
        settings.setProperty("meeting.request", DirectoryJobsTest.MEETING);
        f = new StandInFixture(settings);
        mMessages = f.factory.getMessageRepository();
        f.folderSync(null);
        // Size code 8 asks for bodies up to 100 KB, so the text and attachments are present.
        Map<String, MessageEntity> inbox = syncMail(mailbox(0), 8);
        // With the meeting request seeded, the Inbox holds four messages.
        assertEquals(4, inbox.size());
        MessageEntity notes = inbox.get("Meeting notes");
        assertEquals("notes.txt", notes.getAttachments().get(0).getFileName());
        assertTrue(inbox.containsKey("Lunch on Friday?"));

        AccountEntity account = account();
        EasFolderManage op = new EasFolderManage(f.context, account, null, f.factory);
        // Answers the "Design review" request, passing 1 as the response. The sync afterwards
        // shows that the server removed the request from the Inbox.
        assertEquals(1, new JobMeetingResponse(f.context, account, op, 1, mailbox(0).getServerId(),
                inbox.get("Design review").getServerId(), f.factory).run(account, op.getAuth(true)));
        assertFalse(syncMail(mailbox(0), 8).containsKey("Design review"));
    }

    @Test
    public void bodyAndAttachmentAreFetched() throws Exception {
        f.folderSync(null);
        // headers only (size code 0), as a device syncs before the user opens a message
        Map<String, MessageEntity> inbox = syncMail(mailbox(0), 0);
        MessageEntity welcome = inbox.get("Welcome");
        // The body is still empty, because this sync asked for headers only.
        assertEquals("", welcome.getText());
        AccountEntity account = account();
        EasFolderManage op = new EasFolderManage(f.context, account, null, f.factory);
        JobFetchItemOperation fetch = new JobFetchItemOperation(f.context, op, account, f.hostAuth, configure(account),
                mailbox(0), welcome, false, f.factory);
        // The fetched body is saved to the same message id as the header-only copy.
        assertEquals(1, fetch.run(account, op.getAuth(true)));
        assertTrue(mMessages.getMessage(welcome.getId()).getText().contains("welcome to the stand-in mailbox"));

        AttachmentEntity attachment = inbox.get("Meeting notes").getAttachments().get(0);
        // Returns 0 and writes the file at the attachment's location, which is then read back.
        assertEquals(0, new EasAttachmentSync(f.context, account, null, null, f.factory).download(attachment, false));
        assertEquals("1. Ship the stand-in.\n2. Write the tests.\n",
                new String(Files.readAllBytes(Paths.get(attachment.getLocation())), StandardCharsets.UTF_8));
    }

    @Test
    public void mimeSyncStoresTheMessagesBody() throws Exception {
        f.folderSync(null);
        MessageEntity notes = syncMail(mailbox(0), 0).get("Meeting notes");
        // Headers only again, so this fetch is what brings the body.
        assertEquals("", notes.getText());
        AccountEntity account = account();
        EasFolderManage op = new EasFolderManage(f.context, account, null, f.factory);
        // The MIME fetch uses the Inbox's current sync key and server id to get this one message.
        assertEquals(1, new JobMimeFetchSync(f.context, op, mailbox(0).getSyncKey(), mailbox(0).getServerId(), notes,
                f.factory).run(account, op.getAuth(true)));
        assertTrue(mMessages.getMessage(notes.getId()).getText().contains("The notes of today's meeting are attached."));
    }

    @Test
    public void smimeSyncAndItemFetchWriteTheServersMime() throws Exception {
        f.folderSync(null);
        MessageEntity notes = syncMail(mailbox(0), 0).get("Meeting notes");
        // The seed MIME of that message, as the fixture gave it to the server. Both files must
        // equal it exactly.
        String mime = StandInFixture.settings().getProperty("seed.Inbox.2");
        AccountEntity account = account();
        EasFolderManage op = new EasFolderManage(f.context, account, null, f.factory);
        // Each job writes to its own file in the cache directory, so the two results are compared
        // separately.
        File synced = new File(f.context.getCacheDir(), "synced.eml");
        assertEquals(1, new JobFetchSMIMESync(f.context, op, mailbox(0).getSyncKey(), mailbox(0), notes,
                f.factory.getFileManager().newFile(synced), f.factory).run(account, op.getAuth(true)));
        assertEquals(mime, new String(Files.readAllBytes(synced.toPath()), StandardCharsets.UTF_8));
        File fetched = new File(f.context.getCacheDir(), "fetched.eml");
        assertEquals(1, new JobFetchSMIMEItemOperation(f.context, account, op, mailbox(0), notes,
                f.factory.getFileManager().newFile(fetched), f.factory).run(account, op.getAuth(true)));
        assertEquals(mime, new String(Files.readAllBytes(fetched.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void estimateCountsTheNewMailOfTheInboxAndTheDrafts() throws Exception {
        f.folderSync(null);
        // Syncing both mailboxes first leaves their stored sync keys up to date, so the estimate
        // counts only what comes after.
        syncMail(mailbox(0), 8);
        syncMail(mailbox(3), 8);
        // One message to the user arrives in the Inbox after its sync, so the Inbox estimate is 1
        // and mailbox 3's is 0.
        assertEquals(0, send(outgoing(StandInFixture.USER, "Status", "All is well."), null, false));
        List<JobEstimate.ItemEstimateTarget> targets = new ArrayList<>();
        for (MailboxEntity mailbox : new MailboxEntity[]{mailbox(0), mailbox(3)}) {
            targets.add(new JobEstimate.ItemEstimateTarget(mailbox.getId(), mailbox.getSyncKey(), mailbox.getServerId(),
                    0, mailbox.getType(), mailbox.getFlags()));
        }
        AccountEntity account = account();
        EasFolderManage op = new EasFolderManage(f.context, account, null, f.factory);
        // The estimate is asked for with protocol version 14.1 for both targets.
        JobEstimate estimate = new JobEstimate(f.context, op, 14.1, targets, f.factory);
        assertEquals(1, estimate.run(account, op.getAuth(true)));
        assertEquals(1, estimate.getEstimate(mailbox(0).getServerId()));
        assertEquals(0, estimate.getEstimate(mailbox(3).getServerId()));
    }

    @Test
    public void sentMailIsDeliveredAndKeptInSentItems() throws Exception {
        f.folderSync(null);
        // The message goes to the user and one other recipient. It therefore appears in the user's
        // Inbox, and the copy kept by the server appears in mailbox 5.
        assertEquals(0, send(outgoing(StandInFixture.USER + ", bo@example.com", "Status", "All is well."), null, false));
        assertTrue(syncMail(mailbox(0), 8).containsKey("Status"));
        assertTrue(syncMail(mailbox(5), 8).containsKey("Status"));
    }

    @Test
    public void smartReplyQuotesTheOriginal() throws Exception {
        f.folderSync(null);
        MessageEntity welcome = syncMail(mailbox(0), 8).get("Welcome");
        // With a source and forward false, the message goes out as a reply. The server adds the
        // original below the new text, after a blank line and an "Original Message" separator.
        assertEquals(0, send(outgoing(StandInFixture.USER, "Re: Welcome", "Thank you."), welcome, false));
        String text = syncMail(mailbox(0), 8).get("Re: Welcome").getText();
        assertTrue(text, text.startsWith("Thank you.\r\n\r\n-----Original Message-----"));
        assertTrue(text, text.contains("welcome to the stand-in mailbox"));
    }

    @Test
    public void smartForwardCarriesTheAttachments() throws Exception {
        f.folderSync(null);
        MessageEntity notes = syncMail(mailbox(0), 8).get("Meeting notes");
        // With forward true the original goes out as a forward, and its body and attachment come
        // along.
        assertEquals(0, send(outgoing(StandInFixture.USER, "Fw: Meeting notes", "For you."), notes, true));
        MessageEntity forward = syncMail(mailbox(0), 8).get("Fw: Meeting notes");
        assertTrue(forward.getText().contains("The notes of today's meeting are attached."));
        assertEquals("notes.txt", forward.getAttachments().get(0).getFileName());
    }

    @Test
    public void movedMessageLeavesTheInbox() throws Exception {
        f.folderSync(null);
        MessageEntity lunch = syncMail(mailbox(0), 8).get("Lunch on Friday?");
        MailboxEntity trash = mailbox(6);
        // The move returns true and gives the message a new server id, which is stored locally.
        assertTrue(new EasMoveMessage(f.context, account(), null, f.factory).upsyncWithTrash(mailbox(0).getId(), lunch.getId(), trash));
        assertFalse(lunch.getServerId().equals(mMessages.getMessage(lunch.getId()).getServerId()));
        // The Inbox goes from three messages to two, and the trash now has one.
        assertEquals(2, syncMail(mailbox(0), 8).size());
        assertEquals(1, syncMail(trash, 8).size());
    }

    @Test
    public void moveAlwaysFilesTheConversationsNextMessage() throws Exception {
        f.folderSync(null);
        MessageEntity lunch = syncMail(mailbox(0), 8).get("Lunch on Friday?");
        MailboxEntity trash = mailbox(6);
        // Returns 0. From then on the server files this conversation's later messages in the
        // trash.
        assertEquals(0, new EasItemOperations(f.context, account(), null, f.factory).moveAlways(trash.getId(), lunch.getId()));
        // A reply with the same subject, sent after the rule was set, is the conversation's next
        // message.
        assertEquals(0, send(outgoing(StandInFixture.USER, "Re: Lunch on Friday?", "Yes, at noon."), null, false));
        assertTrue(syncMail(trash, 8).containsKey("Re: Lunch on Friday?"));
        assertFalse(syncMail(mailbox(0), 8).containsKey("Re: Lunch on Friday?"));
    }

    @Test
    public void emptyFolderRemovesItsItems() throws Exception {
        f.folderSync(null);
        MessageEntity lunch = syncMail(mailbox(0), 8).get("Lunch on Friday?");
        MailboxEntity trash = mailbox(6);
        new EasMoveMessage(f.context, account(), null, f.factory).upsyncWithTrash(mailbox(0).getId(), lunch.getId(), trash);
        assertEquals(1, syncMail(trash, 8).size());
        // the device is online
        ConnectivityManager connectivity = f.context.getSystemService(ConnectivityManager.class);
        // Gives the active network the internet capability, so the operation sees a connected
        // device.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Returns 1, and the next sync of the trash finds nothing in it.
        assertEquals(1, new EasItemOperations(f.context, account(), null, f.factory).emptyFolderContents(trash.getId(), true));
        assertEquals(0, syncMail(trash, 8).size());
    }

    @Test
    public void pingEndsWhenAWatchedFolderChanges() throws Exception {
        f.folderSync(null);
        // A PushFallback whose checks all return false and whose other methods do nothing, so
        // nothing ends or limits the ping early.
        EasPing ping = new EasPing(f.context, account(), new Account(StandInFixture.USER, "eas"),
                new CommandAlarm(f.context),
                new EasPing.PushFallback() {
                    public void pushFallback(Context context, long mailboxId) { }
                    public void removeFallback(long mailboxId) { }
                    public boolean isFallbackError(String serverErrorMessage, long mailboxId, String mailboxName) {
                        return false;
                    }
                    public void pushPingResponseTime(Context context, long accountId) { }
                    public boolean checkIsMaximumLimitedTryPing(long accountId) {
                        return false;
                    }
                }, null, f.factory);
        // doPing blocks until the server reports a change, so it runs on its own thread while the
        // test sends mail.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Integer> result = executor.submit(() -> ping.doPing(null, false));
            Thread.sleep(1000);
            // After a second with no change, the ping is still waiting.
            assertFalse(result.isDone());
            // a new mail in the Inbox, again until the ping has seen one (it may not be waiting yet)
            for (int i = 0; i < 5 && !result.isDone(); i++) {
                send(outgoing(StandInFixture.USER, "Ping " + i, "A change."), null, false);
                try {
                    result.get(3, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // not waiting when the mail came: try again
                }
            }
            // 2: the server named changed folders, which are known mailboxes
            assertEquals(2, (int) result.get());
            // the Inbox's sync waits for the sync service, which takes it once
            assertTrue(f.factory.getEasCommandRepository().takePending(f.account.getId()).contains(mailbox(0).getId()));
            // The second take is empty: takePending removes what it returns, and the Inbox was
            // queued only once.
            assertTrue(f.factory.getEasCommandRepository().takePending(f.account.getId()).isEmpty());
        } finally {
            // shutdownNow interrupts the ping thread if an assertion failed while it was still
            // waiting.
            executor.shutdownNow();
        }
    }

    @Test
    public void wrongPasswordFailsTheJob() throws Exception {
        // The wrong password is saved, because the job reads the host settings from the
        // repository.
        f.hostAuth.setPassword(SecureStringKt.toSecureString("wrong"));
        f.factory.getHostAuthRepository().save(f.hostAuth);
        try {
            f.folderSync(null);
            fail("a wrong password must fail the job");
        } catch (EasCommonException e) {
            // The job's exception carries the HTTP status of the rejected request.
            assertEquals(401, e.getStatusCode());
        }
    }

    @Test
    public void provisionWithAWrongPasswordReportsIt() throws Exception {
        f.hostAuth.setPassword(SecureStringKt.toSecureString("wrong"));
        f.factory.getHostAuthRepository().save(f.hostAuth);
        // Provisioning does not throw here. It reports the rejection as the code 65633.
        assertEquals(65633, new EasProvision(f.context, account(), f.hostAuth, null, null, f.factory).run());
    }

    @Test
    public void provisionRedirectedWith451MovesTheHost() throws Exception {
        f.close();
        Properties settings = StandInFixture.settings();
        // Makes the server answer requests to host "localhost" with a redirect to 127.0.0.1.
        settings.setProperty("activesync.redirect.localhost", "127.0.0.1");
        f = new StandInFixture(settings);
        f.hostAuth.setAddress("localhost");
        f.factory.getHostAuthRepository().save(f.hostAuth);
        // Provisioning succeeds after following the redirect and saves the new address in the host
        // settings.
        assertEquals(0, new EasProvision(f.context, account(), f.hostAuth, null, null, f.factory).run());
        assertEquals("127.0.0.1", f.factory.getHostAuthRepository().getHostAuthWithId(f.hostAuth.getId()).getAddress());
    }

    @Test
    public void syncOfAnUnknownFolderFails() throws Exception {
        f.folderSync(null);
        // The mailbox exists only locally, under server id 999.
        MailboxEntity gone = f.factory.getMailboxRepository().createEmptyMailbox();
        gone.setAccountKey(f.account.getId());
        gone.setServerId("999");
        // A sync key other than "0" makes JobSync run an ordinary sync rather than an initial one.
        gone.setSyncKey("{1}0");
        f.factory.getMailboxRepository().save(gone);
        AccountEntity account = account();
        EasFolderManage op = new EasFolderManage(f.context, account, null, f.factory);
        // The sync targets server id 999 with type 1 and flags 0.
        JobSync sync = new JobSync(f.context, op, new MailSyncAdapter(f.factory, gone), "999", 1, 0, configure(account),
                EASVersion.getProtocolVersionDouble(account.getProtocolVersion()), account, gone, f.hostAuth, new FocusedInboxSyncManager(f.context), f.factory);
        // 8: the folder is not on the server (and not in the folder list either)
        assertEquals(8, sync.run(account, op.getAuth(true)));
    }

    // ---- what a caller does around the jobs

    private AccountEntity account() {
        // Reread on each use, because jobs store new sync and policy keys in the repository.
        return f.factory.getAccountRepository().getAccount(f.account.getId());
    }

    private MailboxEntity mailbox(int type) {
        // Returns the account's mailbox of that type.
        return f.factory.getMailboxRepository().getMailboxByAccountIdAndType(f.account.getId(), type);
    }

    private MailboxEntity folderNamed(String name) {
        // Scans the account's mailboxes in repository order and returns the first with that name,
        // or null when there is none.
        for (MailboxEntity mailbox : f.factory.getMailboxRepository().getMailboxReference(f.account.getId(), false)) {
            if (name.equals(mailbox.getDisplayName())) {
                return mailbox;
            }
        }
        return null;
    }

    private JobSyncProxy.Configure configure(AccountEntity account) {
        // Runs under an empty policy, with false and 0 as the remaining settings.
        return new JobSyncProxy.Configure(new MailSyncConfigure(account), f.factory.getPolicyRepository().createNoPolicy(),
                false, 0);
    }

    /**
     * Syncs the mail folder until the server has no more, with bodies truncated at the size code
     * (JobSyncProxy.Configure; 8 is 100 KB); its messages by subject.
     */
    private Map<String, MessageEntity> syncMail(MailboxEntity mailbox, int truncationSize) throws Exception {
        AccountEntity account = account();
        // Set only on this in-memory copy, which is handed to JobSync and its Configure; it is
        // never saved.
        account.setBodyTruncationSize(truncationSize);
        EasFolderManage op = new EasFolderManage(f.context, account, null, f.factory);
        // One adapter lasts across all rounds and carries the sync key from each round to the
        // next.
        MailSyncAdapter adapter = new MailSyncAdapter(f.factory, mailbox);
        boolean initial;
        JobSync sync;
        do {
            // Records whether this round starts from sync key "0".
            initial = "0".equals(adapter.getSyncKey());
            sync = new JobSync(f.context, op, adapter, mailbox.getServerId(), mailbox.getType(), mailbox.getFlags(),
                    configure(account), EASVersion.getProtocolVersionDouble(account.getProtocolVersion()), account,
                    mailbox, f.hostAuth, new FocusedInboxSyncManager(f.context),
                    f.factory);
            // Every round must return 1; any other code fails the test at that round.
            assertEquals(1, sync.run(account, op.getAuth(true)));
        } while (initial || sync.isMoreAvailable());
        // Keyed by subject, so of two messages with the same subject only the last read is kept.
        Map<String, MessageEntity> messages = new HashMap<>();
        // Every message stored for that mailbox is included, not only those this sync brought.
        for (long id : mMessages.getMessageIds(f.account.getId(), mailbox.getId())) {
            messages.put(mMessages.getSubject(id), mMessages.getMessage(id));
        }
        return messages;
    }

    /** A message in the outbox. */
    private long outgoing(String to, String subject, String text) {
        // The outbox is created when the account has none yet.
        MailboxEntity outbox = f.factory.getMailboxRepository().getOrCreateMailboxByAccountIdAndType(f.account.getId(),
                MailboxEntity.TYPE_OUTBOX);
        MessageEntity message = mMessages.createEmptyMessage();
        message.setAccountKey(f.account.getId());
        message.setMailboxKey(outbox.getId());
        message.setTo(to);
        message.setText(text);
        mMessages.save(message);
        // The subject is set after save, on the message's fetch item, using the id that save
        // assigned.
        mMessages.updateEmailFetchItem(message.getId(), new FetchEmailItem.Builder().withSubject(subject).build());
        return message.getId();
    }

    /** Sends the outbox message, as a reply to or forward of the source when there is one. */
    private int send(long id, MessageEntity source, boolean forward) {
        if (source != null) {
            // Records the source message and whether the new message forwards it or replies to it.
            mMessages.setSendSource(id, source.getId(), forward);
        }
        // Returns EasMailSender's code, which the tests expect to be 0.
        return new EasMailSender(f.context, account(), null, null, f.factory).sendMail(id, false);
    }
}
