// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Autodiscover (the mobilesync schema, plain XML) at /autodiscover/autodiscover.xml: for a user
 * of the settings it names this server as the MobileSync server; for an address of a domain
 * that "autodiscover.redirect.DOMAIN=OTHER" redirects, it answers a Redirect to the same user at
 * OTHER. Clients ask https://DOMAIN/, https://autodiscover.DOMAIN/ and the target of the DNS SRV
 * record _autodiscover._tcp.DOMAIN, so the server can also: serve the same path over TLS on
 * "autodiscover.httpsPort" (certificate "autodiscover.certificate", PKCS #8 key
 * "autodiscover.key", PEM files) and answer DNS SRV queries over UDP on "dns.port" for the
 * domains of "autodiscover.domains" and of the redirects, naming "autodiscover.host" (default
 * 127.0.0.1) and the TLS port (the HTTP port without TLS). Asked over TLS, it names that host's
 * https:// URL without a port, and the TLS listener serves ActiveSync as well.
 */
final class AutodiscoverService {

    static final String PATH = "/autodiscover/autodiscover.xml";
    private static final String RESPONSE_SCHEMA = "http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006";
    private static final String MOBILESYNC_SCHEMA =
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";

    private final StandInServer mServer;
    private final Mailbox mMailbox;
    private HttpsServer mTls;

    private AutodiscoverService(StandInServer server, Mailbox mailbox) {
        mServer = server;
        mMailbox = mailbox;
    }

    static void register(StandInServer server, Mailbox mailbox) throws IOException {
        AutodiscoverService service = new AutodiscoverService(server, mailbox);
        server.addContext(PATH, service::handle);
        String httpsPort = mailbox.settings.getProperty("autodiscover.httpsPort");
        if (httpsPort != null) {
            service.startTls(Integer.parseInt(httpsPort.trim()));
        }
        String dnsPort = mailbox.settings.getProperty("dns.port");
        if (dnsPort != null) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.parseInt(dnsPort.trim())));
            Thread dns = new Thread(() -> service.answerDns(socket), "stand-in DNS");
            dns.setDaemon(true);
            dns.start();
            server.onStop(socket::close);
        }
    }

    private void startTls(int port) throws IOException {
        try {
            byte[] der = Base64.getMimeDecoder().decode(new String(Files.readAllBytes(Paths.get(
                    mMailbox.settings.getProperty("autodiscover.key"))), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", ""));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            List<Certificate> chain = new ArrayList<>(DirectoryRecipients.certificates(mMailbox, "autodiscover.certificate"));
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("server", key, new char[0], chain.toArray(new Certificate[0]));
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, new char[0]);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            mTls = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            mTls.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        mTls.createContext(PATH, this::handle);
        mTls.createContext(StandInServer.ACTIVESYNC_PATH, mServer::handle);
        mTls.start();
        mServer.onStop(() -> mTls.stop(0));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        StandInServer.send(exchange, reply);
    }

    private Reply answer(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return Reply.status(405);
        }
        String address = emailAddress(exchange.getRequestBody());
        if (address == null) {
            return xml("<Response><Error><ErrorCode>600</ErrorCode><Message>Invalid Request</Message>"
                    + "<DebugData/></Error></Response>");
        }
        int at = address.indexOf('@');
        String redirect = mMailbox.settings.getProperty("autodiscover.redirect."
                + address.substring(at + 1).toLowerCase(Locale.ROOT));
        if (redirect != null) {
            return xml("<Response xmlns=\"" + MOBILESYNC_SCHEMA + "\"><Culture>en:us</Culture><User><EMailAddress>"
                    + address + "</EMailAddress></User><Action><Redirect>" + address.substring(0, at) + "@"
                    + redirect.trim() + "</Redirect></Action></Response>");
        }
        String user = StandInServer.authenticate(exchange, mMailbox);
        if (user == null) {
            Reply reply = Reply.status(401);
            reply.headers.put("WWW-Authenticate", "Basic realm=\"stand-in\"");
            return reply;
        }
        String known = null;
        for (String u : mMailbox.users.keySet()) {
            if (u.equalsIgnoreCase(address)) {
                known = u;
            }
        }
        if (known == null) {
            // 500: the address is unknown here
            return xml("<Response xmlns=\"" + MOBILESYNC_SCHEMA + "\"><Culture>en:us</Culture><Action><Error>"
                    + "<Status>1</Status><Message>The email address can't be found.</Message><DebugData>"
                    + "</DebugData><ErrorCode>500</ErrorCode></Error></Action></Response>");
        }
        // asked over TLS, the TLS listener (443 for clients, which keep no port) serves ActiveSync too
        String url = (exchange instanceof HttpsExchange ? "https://" + mMailbox.settings.getProperty("autodiscover.host", "127.0.0.1")
                : "http://127.0.0.1:" + mServer.getPort()) + StandInServer.ACTIVESYNC_PATH;
        return xml("<Response xmlns=\"" + MOBILESYNC_SCHEMA + "\"><Culture>en:us</Culture><User><DisplayName>"
                + DirectoryCommands.gal(mMailbox, known)[0].replace("&", "&amp;").replace("<", "&lt;")
                + "</DisplayName><EMailAddress>" + known + "</EMailAddress></User><Action><Settings><Server>"
                + "<Type>MobileSync</Type><Url>" + url + "</Url><Name>" + url + "</Name></Server></Settings>"
                + "</Action></Response>");
    }

    private static Reply xml(String response) {
        Reply reply = Reply.status(200);
        reply.headers.put("Content-Type", "text/xml; charset=utf-8");
        reply.body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\"" + RESPONSE_SCHEMA + "\">"
                + response + "</Autodiscover>").getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    /** The EMailAddress of the request, or null when there is none. */
    private static String emailAddress(InputStream body) {
        try {
            KXmlParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(body, null);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "EMailAddress".equals(parser.getName())) {
                    String address = parser.nextText().trim();
                    return address.indexOf('@') > 0 ? address : null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** Answers DNS queries (RFC 1035) until the socket is closed: SRV for _autodiscover._tcp of the domains. */
    private void answerDns(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = dnsReply(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private byte[] dnsReply(ByteBuffer query) {
        short id = query.getShort();
        query.getShort(); // flags
        if (query.getShort() != 1) {
            return null;
        }
        query.position(12);
        StringBuilder name = new StringBuilder();
        for (int length = query.get() & 0xff; length > 0; length = query.get() & 0xff) {
            byte[] label = new byte[length];
            query.get(label);
            name.append(name.length() > 0 ? "." : "").append(new String(label, StandardCharsets.US_ASCII));
        }
        int type = query.getShort() & 0xffff;
        query.getShort(); // class
        int questionEnd = query.position();
        String n = name.toString().toLowerCase(Locale.ROOT);
        boolean known = n.startsWith("_autodiscover._tcp.") && isDomain(n.substring(19));
        ByteBuffer reply = ByteBuffer.allocate(512);
        // QR, RD, RA; rcode 3 (no such name) for other names
        reply.putShort(id).putShort((short) (known ? 0x8180 : 0x8183)).putShort((short) 1)
                .putShort((short) (known && type == 33 ? 1 : 0)).putShort((short) 0).putShort((short) 0);
        reply.put(query.array(), 12, questionEnd - 12);
        if (known && type == 33) {
            String host = mMailbox.settings.getProperty("autodiscover.host", "127.0.0.1");
            ByteBuffer target = ByteBuffer.allocate(256);
            for (String label : host.split("\\.")) {
                target.put((byte) label.length()).put(label.getBytes(StandardCharsets.US_ASCII));
            }
            target.put((byte) 0);
            int port = mTls != null ? mTls.getAddress().getPort() : mServer.getPort();
            reply.putShort((short) 0xc00c).putShort((short) 33).putShort((short) 1).putInt(300)
                    .putShort((short) (6 + target.position())).putShort((short) 0).putShort((short) 0)
                    .putShort((short) port).put(target.array(), 0, target.position());
        }
        byte[] bytes = new byte[reply.position()];
        reply.flip();
        reply.get(bytes);
        return bytes;
    }

    private boolean isDomain(String domain) {
        if (mMailbox.settings.getProperty("autodiscover.redirect." + domain) != null) {
            return true;
        }
        for (String d : mMailbox.settings.getProperty("autodiscover.domains", "").split(",")) {
            if (d.trim().equalsIgnoreCase(domain)) {
                return true;
            }
        }
        return false;
    }
}
