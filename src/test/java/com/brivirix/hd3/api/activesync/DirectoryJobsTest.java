/*
 * Runs the library's directory operations (whole-mailbox, GAL, event and message searches, OOF and
 * user settings, meeting responses and forwards, free/busy, recipient and certificate checks,
 * autodiscover and shared documents) against the StandInServer that StandInFixture starts. Each
 * test calls open(), with optional setting overrides, to build a new fixture with its own
 * DomainFactory and saved account. tearDown stops that fixture's server. Most tests get their
 * input message through searchMailbox, which runs a search and reads the hits back from the
 * account's search folder. That folder's contents are therefore what a search hands to the next
 * step of a test. The tests check the raw codes, counts and bundle values that the operations
 * return.
 */
package com.brivirix.hd3.api.activesync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.brivirix.hd3.api.activesync.job.JobFetchSharedResources;
import com.brivirix.hd3.api.activesync.job.JobMeetingResponse;
import com.brivirix.hd3.api.activesync.job.JobProvision;
import com.brivirix.hd3.api.activesync.job.JobResolveRecipient;
import com.brivirix.hd3.api.activesync.job.JobSearchSharedResources;
import com.brivirix.hd3.api.activesync.ops.EasAutodiscover;
import com.brivirix.hd3.api.activesync.ops.EasEventSearch;
import com.brivirix.hd3.api.activesync.ops.EasFreeBusy;
import com.brivirix.hd3.api.activesync.ops.EasItemOperations;
import com.brivirix.hd3.api.activesync.ops.EasMailSender;
import com.brivirix.hd3.api.activesync.ops.EasMeetingResponder;
import com.brivirix.hd3.api.activesync.ops.EasSearch;
import com.brivirix.hd3.api.activesync.ops.EasSettings;
import com.brivirix.hd3.api.activesync.ops.EasValidate;
import com.brivirix.hd3.api.activesync.ops.EasValidateCert;
import com.brivirix.hd3.api.base.ops.SettingOperation.Method;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.OOFContentEntity;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;
import com.brivirix.hd3.domain.manager.DNSManager;
import com.brivirix.hd3.domain.model.AutoDiscoverItemResult;
import com.brivirix.hd3.domain.model.FreeBusyResult;
import com.brivirix.hd3.domain.model.GalResult;
import com.brivirix.hd3.domain.model.IAutodiscoverMethod;
import com.brivirix.hd3.domain.model.MeetingResponseRequest;
import com.brivirix.hd3.domain.model.ISearchParams;
import com.brivirix.hd3.domain.model.OOFContent;
import com.brivirix.hd3.domain.model.OriginalMessageInfo;
import com.brivirix.hd3.domain.model.RightsManagementResult;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.platform.cypher.SecureString;
import com.brivirix.hd3.domain.platform.cypher.SecureStringKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import kotlin.Pair;

/**
 * The directory jobs (searches, settings, meetings, recipients, certificates, autodiscover and
 * the EWS meeting forward) run as a caller runs them, against the stand-in Exchange server.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

    /**
     * Six '|'-separated fields: a subject, UTC start and end times in basic format, a room and two
     * addresses. Tests pass it as the server's "meeting.request" setting, and searches for
     * "design" then find the request.
     */
    static final String MEETING = "Design review|20300105T150000Z|20300105T160000Z|Room 4"
            + "|design-review@example.com|bo@example.com";

    /**
     * Set by open() and read by every helper. It stays null when a test fails before open().
     */
    private StandInFixture fx;

    /**
     * The null check covers a test that threw before open() assigned the fixture.
     */
    @After
    public void tearDown() {
        if (fx != null) {
            fx.close();
        }
    }

    /**
     * Takes key/value pairs in order, so ("dns.port", "5353") sets one property. An odd count
     * reads past the end of the array at settings[i + 1]. The overrides replace values loaded from
     * the settings file, and that file's "port" is always forced to "0".
     */
    private StandInFixture open(String... settings) throws Exception {
        Properties p = StandInFixture.settings();
        for (int i = 0; i < settings.length; i += 2) {
            p.setProperty(settings[i], settings[i + 1]);
        }
        fx = new StandInFixture(p);
        return fx;
    }

    /**
     * Builds a new EasSearch on each call from the fixture's in-memory account. Tests that need
     * the account as validation saved it construct EasSearch themselves.
     */
    private EasSearch search() {
        return new EasSearch(fx.context, fx.account, null, fx.factory);
    }

    /** Searches the whole mailbox as a caller does; the messages stored in the search folder. */
    private List<MessageEntity> searchMailbox(String text, int expectedHits) {
        // The hit count is asserted before the folder is read. A wrong count fails here, not later
        // on a missing message.
        assertEquals(expectedHits, search().searchMailbox(new Params(text), -1));
        // Reads the search folder by account. Message ids are then listed from that folder and
        // each entity is loaded one by one.
        long folder = fx.factory.getMailboxRepository().getOrCreateSearchFolder(fx.account.getId()).getId();
        List<MessageEntity> found = new ArrayList<>();
        for (long id : fx.factory.getMessageRepository().getMessageIds(fx.account.getId(), folder)) {
            found.add(fx.factory.getMessageRepository().getMessage(id));
        }
        return found;
    }

    @Test
    public void mailboxSearchStoresTheMatchingMessages() throws Exception {
        open();
        List<MessageEntity> found = searchMailbox("lunch", 1);
        assertEquals(1, found.size());
        assertTrue(found.get(0).getText().contains("lunch on Friday"));
        assertEquals("Lunch on Friday?", fx.factory.getMessageRepository().getSubject(found.get(0).getId()));
    }

    /** Validates the account as a caller does first, which gives it the Find flag; the account as saved. */
    private AccountEntity validate() {
        // 7 is the result code the tests expect from a successful validation.
        assertEquals(7, new EasValidate(fx.context, fx.account, null, fx.factory).validate(fx.account.getId())
                .getResultCode());
        // Reloaded from the repository because validation saves its changes there, while
        // fx.account in memory is not updated.
        return fx.factory.getAccountRepository().getAccount(fx.account.getId());
    }

    @Test
    public void findCountsTheMatchesOfTheKeywordQueryAfterValidation() throws Exception {
        open();
        AccountEntity account = validate();
        // The folder is looked up before the searches so that its sync result can be checked after
        // the last one.
        long folder = fx.factory.getMailboxRepository().getOrCreateMailboxByAccountIdAndType(fx.account.getId(), 8).getId();
        // Runs with the reloaded account from validate(), not fx.account, so the search sees what
        // validation saved. "from:bo" matches two messages.
        assertEquals(2, new EasSearch(fx.context, account, null, fx.factory).searchMailbox(new Params("from:bo"), -1));
        // one hit: the range 0-0 with its total
        assertEquals(1, new EasSearch(fx.context, account, null, fx.factory).searchMailbox(new Params("lunch"), -1));
        // no hit: a Response without Result, recorded as the last page
        assertEquals(0, new EasSearch(fx.context, account, null, fx.factory).searchMailbox(new Params("zebra"), -1));
        // After the search with no hits, the folder fetched above holds "107" as its sync result.
        assertEquals("107", fx.factory.getMailboxRepository().getMailbox(folder).getSyncResult());
    }

    /** The GAL search leaves provisioning to its caller: the account is provisioned first. */
    private void provision() throws Exception {
        // Uses a fresh EasSearch's getAuth(true) as the credentials and asserts that provisioning
        // succeeded.
        assertTrue(JobProvision.tryProvision(fx.context, fx.account, search().getAuth(true), null, fx.factory));
    }

    @Test
    public void galSearchReturnsTheUsersEntries() throws Exception {
        open();
        provision();
        // Query "bo" with the range 0 to 9. Entry attributes beyond the name and address, such as
        // "title", are read through get().
        GalResult result = search().searchGAL("bo", 0, 9, false, null);
        assertEquals(1, result.errorCode);
        assertEquals(1, result.total);
        assertEquals("Bo Berg", result.getGalData().get(0).displayName);
        assertEquals("bo@example.com", result.getGalData().get(0).emailAddress);
        assertEquals("Manager", result.getGalData().get(0).get("title"));
    }

    @Test
    public void galSearchWithAnEmptyQueryIsRefused() throws Exception {
        open();
        provision();
        GalResult result = search().searchGAL("", 0, 9, false, null);
        // Error code 2 with an empty list, against 1 for the successful query in the test above.
        assertEquals(2, result.errorCode);
        assertTrue(result.getGalData().isEmpty());
    }

    @Test
    public void eventSearchFindsTheCalendarItem() throws Exception {
        open();
        // Sets the server type to the Exchange type before EasEventSearch is built from the
        // account.
        fx.account.setServerType(ServerType.Exchange.getType());
        EasEventSearch events = new EasEventSearch(fx.context, fx.account, null, fx.factory);
        assertEquals(1, events.searchMailbox(new Params("review"), -1));
    }

    @Test
    public void messageSearchFindsTheMessageOfTheConversation() throws Exception {
        // Needs the meeting request so that "design" has exactly one hit.
        open("meeting.request", MEETING);
        fx.account.setServerType(ServerType.Exchange.getType());
        MessageEntity request = searchMailbox("design", 1).get(0);
        // The conversation id is the MD5 digest of the lowercased topic. Encoded as Base64, it is
        // the first argument to searchMessage.
        byte[] conversation = MessageDigest.getInstance("MD5").digest("design review".getBytes("UTF-8"));
        // Seven days before the meeting's start time in MEETING.
        long sent = Instant.parse("2029-12-29T15:00:00Z").toEpochMilli();
        // Adds 11644473600000 ms and multiplies by 10000. This turns milliseconds since 1970 into
        // 100-nanosecond ticks from a base 11644473600 seconds earlier.
        long fileTime = (sent + 11644473600000L) * 10000L;
        // The index is 22 bytes: a 1 byte, then five time bytes, then the 16-byte digest (1 + 5 +
        // 16 = 22).
        ByteBuffer index = ByteBuffer.allocate(22).put((byte) 1);
        // Shifts of 56, 48, 40, 32 and 24 write the top five bytes of fileTime, high byte first.
        // The low three bytes are dropped.
        for (int shift = 56; shift >= 24; shift -= 8) {
            index.put((byte) (fileTime >>> shift));
        }
        index.put(conversation);
        String longId = search().searchMessage(Base64.getEncoder().encodeToString(conversation),
                Base64.getEncoder().encodeToString(index.array()), sent, "Design review");
        // The id returned for the conversation must be the server id of the request found by the
        // search.
        assertEquals(request.getServerId(), longId);
    }

    @Test
    public void sharedResourceIsSaved() throws Exception {
        // a document longer than the first hundred bytes
        String text = "The plan of the quarter: 5 \u20ac a caf\u00e9.\n".repeat(3);
        // The Java literal is the path \\files\share\plan.txt. The value holds the path, MIME type
        // and content, separated by '|'.
        open("doclib.1", "\\\\files\\share\\plan.txt|text/plain|" + text);
        // Robolectric reports external storage as mounted for the rest of this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JobSearchSharedResources share = new JobSearchSharedResources(fx.context, search(), "\\\\files\\share", 9,
                fx.factory);
        // The search job returns 1 here, unlike the fetch job below, which returns 0.
        assertEquals(1, share.run(fx.account, search().getAuth(true)));
        // Picks the entry by display name. get() throws if no plan.txt entry came back.
        JobSearchSharedResources.SearchResultData plan = share.getSerchInfo().stream()
                .filter(found -> "plan.txt".equals(found.displayName)).findFirst().get();
        // Each line of the text is 37 characters but 40 UTF-8 bytes, because '€' takes three bytes
        // and 'é' takes two. Three lines give 120 bytes, so fileSize must count bytes, not the 111
        // characters.
        byte[] document = text.getBytes("UTF-8");
        assertEquals(document.length, plan.fileSize);
        // fetched with a user id and password, whole
        JobFetchSharedResources job = new JobFetchSharedResources(fx.context, search(), plan.linkId,
                fx.context.getCacheDir().getAbsolutePath(), StandInFixture.USER, StandInFixture.PASSWORD, fx.factory);
        // Saves into the app's cache directory. The saved file must match the UTF-8 bytes exactly.
        assertEquals(0, job.run(fx.account, search().getAuth(true)));
        assertArrayEquals(document, Files.readAllBytes(Paths.get(job.getSavedPath())));
    }

    @Test
    public void removingRightsManagementProtectionDropsTheLicense() throws Exception {
        // Sets the server property "rm.protect.Inbox.2" to "1".
        open("rm.protect.Inbox.2", "1");
        // The message and the search folder it was filed into are both passed to
        // removeRightsManagementProtection.
        MessageEntity notes = searchMailbox("notes", 1).get(0);
        // 0: the fetch that removes the protection came without the message's license
        assertEquals(0, new EasItemOperations(fx.context, fx.account, null, fx.factory).removeRightsManagementProtection(
                fx.factory.getMailboxRepository().getOrCreateSearchFolder(fx.account.getId()), notes));
    }

    @Test
    public void oofIsReadThenSet() throws Exception {
        open();
        EasSettings settings = new EasSettings(fx.context, fx.account, null, fx.factory);
        Pair<Integer, OOFContentEntity> before = settings.doOOF(Method.GET, null);
        // -1 is the success status that every settings call here returns.
        assertEquals(-1, (int) before.getFirst());
        assertEquals(0, before.getSecond().getOofState());

        OOFContent oof = new OOFContent();
        oof.setOofState(1);
        oof.setInternalEnabled(1);
        oof.setInternalReplyMessage("Back on Monday.");
        oof.setExternalReplyMessage("Away.");
        oof.setExternalUnknownReplyMessage("Away.");
        // Only the internal and the two external reply texts are set. External enabling is left
        // unset.
        assertEquals(-1, (int) settings.doOOF(Method.SET, oof).getFirst());

        OOFContentEntity after = settings.doOOF(Method.GET, null).getSecond();
        assertEquals(1, after.getOofState());
        assertEquals(1, after.getInternalEnabled());
        assertEquals("Back on Monday.", after.getInternalReplyMessage());
        // Still 0, because SET never enabled external replies, even though their texts were given.
        assertEquals(0, after.getExternalEnabled());
    }

    @Test
    public void deviceInformationAndPasswordAreSet() throws Exception {
        open();
        EasSettings settings = new EasSettings(fx.context, fx.account, null, fx.factory);
        // Both SET calls are expected to return the same -1 status as the other settings calls.
        assertEquals(-1, settings.doDeviceInformation(Method.SET, false));
        assertEquals(-1, settings.doDevicePassword(Method.SET, "recover-1234"));
    }

    @Test
    public void userInformationGivesTheOwnersAddressesAndAccounts() throws Exception {
        open();
        Bundle info = new EasSettings(fx.context, fx.account, null, fx.factory).doUserInformation(Method.GET, null);
        // The status sits under GeneralKey.STATUS_CODE's string form. The other values sit under
        // plain string keys.
        assertEquals(-1, info.getInt(GeneralKey.STATUS_CODE.toString()));
        assertEquals("al@example.com", info.getString("account_primary_email_address"));
        // The additional addresses include the primary one first.
        assertArrayEquals(new String[]{"al@example.com", "al.adams@example.com"},
                info.getStringArray("account_additional_email_address"));
        String[] connected = info.getStringArray("account_connected_account");
        assertEquals(1, connected.length);
        // Only checks that the single connected-account string contains the address, not its exact
        // format.
        assertTrue(connected[0].contains("bo@example.com"));
    }

    @Test
    public void rightsManagementGivesTheTemplates() throws Exception {
        open();
        RightsManagementResult result = new EasSettings(fx.context, fx.account, null, fx.factory)
                .doRightsManagement(Method.GET, true);
        // Error 1 with two templates, in server order.
        assertEquals(1, result.error);
        assertEquals(2, result.getRmData().size());
        assertEquals("Do Not Forward", result.getRmData().get(0).get("name"));
    }

    @Test
    public void acceptingTheMeetingRequestFilesTheEventAndTheReply() throws Exception {
        open("meeting.request", MEETING);
        MessageEntity request = searchMailbox("design", 1).get(0);
        JobMeetingResponse job = new JobMeetingResponse(fx.context, fx.account, search(), null, request, 1,
                new JobMeetingResponse.SendResponseArgs("See you there.", 1, null, null), fx.factory);
        // Run with the text "See you there." as the response. The job returns 1 here, against 2
        // when the message is no meeting request.
        assertEquals(1, job.run(fx.account, search().getAuth(true)));

        // the request is gone from the Inbox; the event and the reply are there
        searchMailbox("invited", 0);
        // Set before EasEventSearch is built, as in eventSearchFindsTheCalendarItem.
        fx.account.setServerType(ServerType.Exchange.getType());
        assertEquals(1, new EasEventSearch(fx.context, fx.account, null, fx.factory)
                .searchMailbox(new Params("design"), -1));
        // The reply is found as a message whose text carries the response text given to the job.
        assertTrue(searchMailbox("accepted", 1).get(0).getText().contains("See you there."));
    }

    @Test
    public void acceptingAMeetingRequestThatFindFoundFilesTheEvent() throws Exception {
        open("meeting.request", MEETING);
        // Validation must run before the folder sync and the search, and its saved account is what
        // both operations below use.
        AccountEntity account = validate();
        // Find files only the hits of folders the account knows
        assertEquals(1, fx.folderSync(null));
        MailboxEntity folder = fx.factory.getMailboxRepository().getOrCreateSearchFolder(fx.account.getId());
        assertEquals(1, new EasSearch(fx.context, account, null, fx.factory).searchMailbox(new Params("design"), -1));
        // The first id in the search folder is the request, since the search had exactly one hit.
        long request = fx.factory.getMessageRepository().getMessageIds(fx.account.getId(), folder.getId()).get(0);
        // Responds with the request and the search folder's ids, using CMD_DONT_SEND_RESPONSE. The
        // event must still be filed, as the next search shows.
        assertTrue(new EasMeetingResponder(fx.context, account, null, fx.factory).sendMeetingResponse(
                new MeetingResponseRequest(request, folder.getId(), -1, 1, MeetingResponseRequest.CMD_DONT_SEND_RESPONSE,
                        null)));
        assertEquals(1, new EasEventSearch(fx.context, account, null, fx.factory).searchMailbox(new Params("design"), -1));
    }

    @Test
    public void respondingToAMessageThatIsNoMeetingRequestFails() throws Exception {
        open();
        MessageEntity message = searchMailbox("lunch", 1).get(0);
        JobMeetingResponse job = new JobMeetingResponse(fx.context, fx.account, search(), null, message, 1,
                null, fx.factory);
        // A message that is no meeting request makes the job return 2. The null response arguments
        // are never reached.
        assertEquals(2, job.run(fx.account, search().getAuth(true)));
    }

    @Test
    public void freeBusyIsMergedFromTheOwnersCalendar() throws Exception {
        open();
        // Queries a three-hour window. Results come back in the order of the addresses.
        FreeBusyResult result = new EasFreeBusy(fx.context, fx.account, null, fx.factory).queryFreeBusy(
                new String[]{"al@example.com", "bo@example.com"}, "2025-01-20T09:00:00.000Z",
                "2025-01-20T12:00:00.000Z");
        assertEquals(2, result.getFreeBusyData().size());
        // Six characters cover the three-hour window.
        assertEquals("002200", result.getFreeBusyData().get(0).get("mergedFreeBusy"));
        // the stand-in has no calendar of bo's
        assertEquals("6", result.getFreeBusyData().get(1).get("status"));
    }

    @Test
    public void resolveRecipientsGivesTheCertificate() throws Exception {
        open();
        // Copied into an ArrayList because the job takes an ArrayList. List.of alone gives an
        // immutable List.
        ArrayList<String> addresses = new ArrayList<>(List.of("bo@example.com", "nobody@example.com"));
        JobResolveRecipient job = new JobResolveRecipient(fx.context, search(), addresses, fx.factory);
        // Results come back in the order of the addresses: index 0 is bo, index 1 is the unknown
        // address.
        assertEquals(1, job.run(fx.account, search().getAuth(true)));
        List<JobResolveRecipient.ResolveRecipientsData> data = job.getAddressCheckResult();
        assertEquals(1, data.get(0).status);
        JobResolveRecipient.RecipientData bo = data.get(0).recipients.get(0);
        assertEquals("Bo Berg", bo.displayName);
        assertEquals(1, bo.certificates.get(0).status);
        // Compared as Base64 DER, which is what der() produces, so PEM line breaks and headers do
        // not matter.
        assertEquals(der("bo.pem"), bo.certificates.get(0).certificate.get(0));
        // The unknown address gets status 4 and no recipients are read.
        assertEquals(4, data.get(1).status);
    }

    @Test
    public void validateCertTrustsTheUsersCertificateOnly() throws Exception {
        open();
        EasValidateCert validate = new EasValidateCert(fx.context, fx.account, null, fx.factory);
        Bundle trusted = validate.run(null, new String[]{der("al.pem")}, false);
        // The error code 0 is checked on the trusted certificate's bundle only.
        assertEquals(0, trusted.getInt("nx_error_code"));
        assertEquals(List.of(1), trusted.getIntegerArrayList("vc_data"));
        // self-signed by an unknown party: untrusted source
        Bundle stranger = validate.run(null, new String[]{der("stranger.pem")}, false);
        // One status per certificate given, so each list holds one entry.
        assertEquals(List.of(4), stranger.getIntegerArrayList("vc_data"));
    }

    @Test
    public void autodiscoverFindsTheServerDirectlyAndThroughARedirect() throws Exception {
        int dnsPort;
        // Binding port 0 and closing the socket yields a UDP port number that is free at that
        // moment. That port is then handed to both the server and the DNS preference.
        try (DatagramSocket socket = new DatagramSocket()) {
            dnsPort = socket.getLocalPort();
        }
        // Starts the server with its DNS on that port and autodiscover set to report HTTPS port
        // 443.
        open("dns.port", String.valueOf(dnsPort), "autodiscover.httpsPort", "443");
        // Points the library's DNS lookups at the fixture's DNS server. commit() writes at once,
        // so the setting is in place before autodiscover runs.
        fx.context.getSharedPreferences(DNSManager.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(DNSManager.KEY_DNS_SERVER, "127.0.0.1:" + dnsPort).commit();
        // The JVM-wide default is saved first, because setDefaultSSLSocketFactory changes it for
        // every later HttpsURLConnection.
        SSLSocketFactory systemDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Only chains that lead to ca.pem are trusted while autodiscover runs.
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting("ca.pem"));
        try {
            AutoDiscoverItemResult direct = autodiscover("al@example.com");
            assertEquals(-1, direct.getErrorCode());
            assertEquals("127.0.0.1", direct.getHostAuth().getAddress());
            assertEquals("Al Adams", direct.getDisplayName());
            // the account it found is validated as found
            fx.factory.getHostAuthRepository().save(direct.getHostAuth());
            AccountEntity found = fx.factory.getAccountRepository().createEmptyAccount();
            found.setEmailAddress("al@example.com");
            found.setHostAuthKeyRecv(direct.getHostAuth().getId());
            fx.factory.getAccountRepository().save(found);
            // The newly built account must validate with the same code 7 as in validate().
            assertEquals(7, new EasValidate(fx.context, found, null, fx.factory).validate(found.getId()).getResultCode());

            AutoDiscoverItemResult redirected = autodiscover("al@example.net");
            assertEquals(-1, redirected.getErrorCode());
            assertEquals("127.0.0.1", redirected.getHostAuth().getAddress());
            // Discovering example.net leads to the example.com server. The login to use is
            // reported as the redirect login.
            assertEquals("al@example.com", redirected.getRedirectLogin());

            // A domain that resolves nowhere gives error code 11 instead of -1.
            assertEquals(11, autodiscover("al@nowhere.invalid").getErrorCode());
        } finally {
            // Restored in finally so a failed assertion does not leave later tests trusting only
            // ca.pem.
            HttpsURLConnection.setDefaultSSLSocketFactory(systemDefault);
        }
    }

    private AutoDiscoverItemResult autodiscover(String address) {
        // Builds a fresh EasAutodiscover for each address, so nothing carries over between the
        // three lookups.
        return new EasAutodiscover(fx.context, null, new Login(address), fx.factory).doAutodiscover();
    }

    @Test
    public void meetingForwardGoesThroughEws() throws Exception {
        open("meeting.request", MEETING);
        MessageEntity request = searchMailbox("design", 1).get(0);
        // The sender gets the account's type-4 mailbox.
        EasMailSender sender = new EasMailSender(fx.context, fx.account,
                fx.factory.getMailboxRepository().getOrCreateMailboxByAccountIdAndType(fx.account.getId(), 4),
                null, fx.factory);
        // Declared as HashMap but built as a LinkedHashMap, so the forwardees are iterated in
        // insertion order. The second forwardee has no display name.
        HashMap<String, String> forwardees = new LinkedHashMap<>();
        forwardees.put("al@example.com", "Al Adams");
        forwardees.put("cy@example.org", null);
        // Only the request's message id is given in OriginalMessageInfo. The call returns 0.
        assertEquals(0, sender.sendMeetingForward(new OriginalMessageInfo(null, null, null, request.getId()),
                forwardees, "Please join.", "1"));
        // the copy in Sent Items and the one delivered to the owner
        List<MessageEntity> forwards = searchMailbox("\"FW: Design review\"", 2);
        assertTrue(forwards.get(0).getText().startsWith("Please join."));
        assertNotNull(forwards.get(0).getMeetingInfo());
    }

    private static String der(String file) throws Exception {
        // Reads the PEM file and re-encodes the certificate as DER, then Base64, the form the
        // library's recipient and certificate results use.
        try (InputStream in = new FileInputStream("stubs/standin/certs/" + file)) {
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            return Base64.getEncoder().encodeToString(c.getEncoded());
        }
    }

    private static SSLSocketFactory trusting(String file) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty keystore. A KeyStore must be loaded before
        // setCertificateEntry accepts an entry.
        store.load(null, null);
        try (InputStream in = new FileInputStream("stubs/standin/certs/" + file)) {
            store.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null key manager array means no client certificate is presented. The trust managers
        // accept only chains to the single stored CA.
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** A search of the whole mailbox, first page. */
    private static final class Params implements ISearchParams {
        /**
         * The filter is the only value that varies. The rest is the same whole-mailbox first page
         * of up to 25 results, for the mailbox id -2.
         */
        private final String mFilter;

        Params(String filter) {
            mFilter = filter;
        }

        @Override public String getFilter() { return mFilter; }
        @Override public long getMailboxId() { return -2; }
        @Override public boolean getEntireMailbox() { return true; }
        @Override public boolean getIncludeChildren() { return true; }
        @Override public int getOffset() { return 0; }
        @Override public int getLimit() { return 25; }
        @Override public String getUUID() { return "search-1"; }
        @Override public Date getStartDate() { return null; }
        @Override public Date getEndDate() { return null; }
    }

    /** The address and password a user gives for autodiscover. */
    private static final class Login implements IAutodiscoverMethod {
        /**
         * Autodiscover login data. Only the address varies; the password is always the fixture's,
         * with modern authentication off and no token.
         */
        private final String mAddress;

        Login(String address) {
            mAddress = address;
        }

        @Override public int getServerType() { return 0; }
        @Override public String getServerTypeName() { return "Exchange"; }
        @Override public String getEmailAddress() { return mAddress; }
        @Override public SecureString getPassword() { return SecureStringKt.toSecureString(StandInFixture.PASSWORD); }
        @Override public boolean isModernAuthentication() { return false; }
        @Override public SecureString getModernAuthToken() { return null; }
    }
}
