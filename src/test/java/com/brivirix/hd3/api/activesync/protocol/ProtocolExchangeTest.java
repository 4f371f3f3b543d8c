/*
 * Sends folder-sync requests through the library's HTTP client to an in-process HttpServer and
 * checks what arrives and what is read back. It checks the request URI in both its plain form and
 * its base64 binary query form, the headers and body a command sends, how a 449 status surfaces,
 * and how a multipart item-operations reply is split into parts. account builds the Properties the
 * client reads for host, port, credentials, device and protocol settings. Any test that starts a
 * server keeps it in mServer so that tearDown can stop it. tearDown also restores the default
 * locale that the binary-query test changes, so later tests are not affected.
 */
package com.brivirix.hd3.api.activesync.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.brivirix.hd3.api.activesync.protocol.command.CommandFolderSync;
import com.brivirix.hd3.api.activesync.protocol.request.RequestFolderSync;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseFolderSync;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseItemOperations;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.http.NxByteArrayEntity;
import com.brivirix.hd3.api.base.http.NxHttpClient;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Requests as the commands build them, sent by the library's HTTP client, and replies read back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolExchangeTest {

    /**
     * This is the expected body of a FolderSync request with sync key "0". It is byte for byte the
     * same as the bytes the WBXML encoder test expects for that request.
     */
    private static final byte[] FOLDER_SYNC_0 = {0x03, 0x01, 0x6a, 0x00, 0x00, 0x07, 0x56, 0x52, 0x03, 0x30, 0x00, 0x01, 0x01};

    private FileManager mFileManager;
    private HttpServer mServer;
    /**
     * This holds the default locale from before the test, so tearDown can restore it.
     */
    private Locale mLocale;

    @Before
    public void setUp() {
        mFileManager = new FileManager(RuntimeEnvironment.getApplication());
        mLocale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /**
     * UseSSL "F" gives an http URI. UsePlainQueryOnly chooses the query form: "T" gives the
     * readable parameters and "F" gives the base64 binary form. The port passes straight into the
     * URI, so tests can point the client at the ephemeral server port.
     */
    private static Properties account(String version, String plainQuery, int port) {
        Properties p = new Properties();
        p.setProperty("Host", "127.0.0.1");
        p.setProperty("Port", String.valueOf(port));
        p.setProperty("UseSSL", "F");
        p.setProperty("User", "al@example.com");
        p.setProperty("Password", "secret");
        p.setProperty("DeviceId", "dev42");
        p.setProperty("DeviceType", "Phone");
        p.setProperty("X-MS-PolicyKey", "305419896");
        p.setProperty("MS-ASProtocolVersion", version);
        p.setProperty("UsePlainQueryOnly", plainQuery);
        p.setProperty("UserAgent", "Test/1.0");
        return p;
    }

    @Test
    public void requestUriCarriesTheAuthInBothQueryForms() throws Exception {
        FolderSyncElement folderSync = new FolderSyncElement(new SyncKeyElement("0"));
        RequestFolderSync plain = new RequestFolderSync(
                new NxHttpClient(account("14.1", "T", 8080)), mFileManager, folderSync);
        // The plain form keeps a fixed path and puts the command, the user with its @
        // percent-escaped, the device id and the device type into query parameters.
        assertEquals("http://127.0.0.1:8080/Microsoft-Server-ActiveSync"
                        + "?Cmd=FolderSync&User=al%40example.com&DeviceId=dev42&DeviceType=Phone",
                plain.getURI().toString());

        // The locale is changed before the request is built because the binary query encodes the
        // default locale; Korean (Korea) is read back below as 1042.
        Locale.setDefault(Locale.KOREA);
        RequestFolderSync binary = new RequestFolderSync(
                new NxHttpClient(account("14.1", "F", 8080)), mFileManager, folderSync);
        // The raw query is base64 of a little-endian record that is read field by field in order.
        // It holds the version as one byte (14.1 becomes 141) and the command code, then the
        // locale as a short, then length-prefixed fields.
        byte[] query = Base64.decode(binary.getURI().getRawQuery(), Base64.DEFAULT);
        ByteBuffer b = ByteBuffer.wrap(query).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(141, b.get() & 0xff);         // protocol version 14.1
        assertEquals(9, b.get());                  // FolderSync
        assertEquals(1042, b.getShort());          // locale of Korean (Korea)
        // Each variable field is a length byte followed by that many bytes; the device id "dev42"
        // has a length of 5.
        assertEquals(5, b.get());                  // device id
        byte[] deviceId = new byte[5];
        b.get(deviceId);
        assertEquals("dev42", new String(deviceId, StandardCharsets.US_ASCII));
        // The policy key from the X-MS-PolicyKey property comes back as a 4-byte little-endian int
        // with the same value.
        assertEquals(4, b.get());                  // policy key, 4 bytes
        assertEquals(305419896, b.getInt());
        assertEquals(5, b.get());                  // device type
        // The 5 bytes of the device type are skipped without being checked.
        b.position(b.position() + 5);
        assertEquals(7, b.get());                  // options: SaveInSent off
        assertEquals(1, b.get());
        assertEquals(0, b.get());
        // The options entry must be the last thing in the record, with nothing left after it.
        assertEquals(false, b.hasRemaining());
    }

    @Test
    public void commandIsSentAndItsReplyRead() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        AtomicReference<byte[]> body = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back once the server has started.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/Microsoft-Server-ActiveSync", exchange -> {
            // The method, the URI and four headers are joined with spaces into one string, so a
            // single assertion checks all of them.
            seen.set(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + exchange.getRequestHeaders().getFirst("MS-ASProtocolVersion")
                    + " " + exchange.getRequestHeaders().getFirst("X-MS-PolicyKey")
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            // The request body is read in full before the reply is sent, so the test can compare
            // it later.
            body.set(readAll(exchange.getRequestBody()));
            // FolderSync reply: Status 1, SyncKey "1"
            byte[] reply = {0x03, 0x01, 0x6a, 0x00, 0x00, 0x07, 0x56, 0x4C, 0x03, '1', 0x00, 0x01,
                    0x52, 0x03, '1', 0x00, 0x01, 0x01};
            // The WBXML content type tells the client to parse the reply body as WBXML.
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.ms-sync.wbxml");
            // The reply is sent with a fixed length equal to the byte array, so the client reads
            // exactly this body.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        mServer.start();
        int port = mServer.getAddress().getPort();

        CommandFolderSync command = new CommandFolderSync(new NxHttpClient(account("14.1", "T", port)),
                mFileManager, new FolderSyncElement(new SyncKeyElement("0")));
        // sendCommand performs the POST and returns only after the reply has been parsed into a
        // ResponseFolderSync.
        ResponseFolderSync reply = command.sendCommand();

        // The expected line is: POST, the plain query, Basic authorization, the protocol version
        // and policy key taken from the properties, and the WBXML content type.
        assertEquals("POST /Microsoft-Server-ActiveSync?Cmd=FolderSync&User=al%40example.com&DeviceId=dev42"
                        + "&DeviceType=Phone Basic YWxAZXhhbXBsZS5jb206c2VjcmV0 14.1 305419896"
                        + " application/vnd.ms-sync.wbxml",
                seen.get());
        assertArrayEquals(FOLDER_SYNC_0, body.get());
        // The new sync key "1" comes from the SyncKey element of the reply the handler sent.
        assertEquals("1", reply.getTopElement().mSyncKey.value());
    }

    @Test
    public void provisioningNeededIsThrownAsSuch() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/Microsoft-Server-ActiveSync", exchange -> {
            readAll(exchange.getRequestBody());
            // A length of -1 tells HttpServer that the reply has no body, so the client sees only
            // the 449 status.
            exchange.sendResponseHeaders(449, -1);
            exchange.close();
        });
        mServer.start();
        CommandFolderSync command = new CommandFolderSync(
                new NxHttpClient(account("14.1", "T", mServer.getAddress().getPort())),
                mFileManager, new FolderSyncElement(new SyncKeyElement("0")));
        try {
            command.sendCommand();
            // This line is reached only if sendCommand returns normally. Any other exception type
            // escapes and fails the test as an error.
            fail("no provisioning error");
        } catch (ProvisionPolicyException expected) {
        }
    }

    @Test
    public void multipartReplyIsSplitIntoItsParts() throws Exception {
        // ItemOperations (page 20): ItemOperations 0x05, Status 0x0D, Response 0x0E, Fetch 0x06,
        // Properties 0x0B, Part 0x11; the fetched data is part 1.
        byte[] wbxml = {0x03, 0x01, 0x6a, 0x00, 0x00, 0x14, 0x45, 0x4D, 0x03, '1', 0x00, 0x01,
                0x4E, 0x46, 0x4D, 0x03, '1', 0x00, 0x01, 0x4B, 0x51, 0x03, '1', 0x00, 0x01, 0x01, 0x01, 0x01, 0x01};
        byte[] data = "attachment bytes".getBytes(StandardCharsets.US_ASCII);
        // The multipart layout is a part count, then an offset and a length for each part, then
        // the parts themselves, all as little-endian ints. With 2 parts the header is 4 + 2*8 = 20
        // bytes, so the WBXML starts at offset 20 and the 16 data bytes start at 20 +
        // wbxml.length.
        ByteBuffer body = ByteBuffer.allocate(4 + 16 + wbxml.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
        body.putInt(2).putInt(20).putInt(wbxml.length).putInt(20 + wbxml.length).putInt(data.length);
        body.put(wbxml).put(data);
        NxByteArrayEntity entity = new NxByteArrayEntity(body.array());
        NxConnectionHeader[] headers = {
                new NxConnectionHeader("Content-Type", "application/vnd.ms-sync.multipart"),
                new NxConnectionHeader("Content-Length", String.valueOf(body.capacity()))};
        // The response is built in memory instead of received from a server. The multipart content
        // type selects the splitting, and the close action does nothing.
        NxConnectionResponseBase response = new NxConnectionResponseBase(
                new NxStatusLine("HTTP/1.1", 200, "OK"), headers, entity, () -> { });

        ResponseItemOperations reply = new ResponseItemOperations(mFileManager, response);
        FetchElement fetch = reply.getTopElement().mResponse.mFetch[0];
        // The Part value inside the fetch properties is the index of the part that holds the
        // fetched data, 1 here.
        int part = fetch.mProperties.mPart.intValue();
        assertEquals(1, part);
        assertArrayEquals(data, readAll(reply.getMultiPartResponse().getParts()[part].getInputStream()));
        // Part 0 is the WBXML body itself, so its length equals the encoded document.
        assertTrue(reply.getMultiPartResponse().getParts()[0].getLength() == wbxml.length);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns zero or -1 at end of stream; the buffer size only sets the
        // chunk size.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
