// Stand-in for a Microsoft Exchange ActiveSync server, which can't be had here: a small working
// replacement that keeps one mailbox in memory and answers the commands the library sends by doing
// them on that mailbox. It is not the real product.
package standin.exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.kxml2.kdom.Element;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The stand-in Exchange ActiveSync server, on 127.0.0.1 only. Its settings (a properties file:
 * port, users "address:password,...", owner, seed data) say who may sign in and what the mailbox
 * holds at start. Every command needs a user and password of the settings (Basic
 * authorization), and all but OPTIONS and Provision a policy key the server gave out and the
 * device acknowledged, else it answers 449. A request to a host that
 * "activesync.redirect.HOST=OTHER" names gets 451, with the URL of the same server at OTHER.
 *
 * <p>Run: {@code java standin.exchange.StandInServer [settings file]} (default
 * stubs/standin.properties).
 */
public final class StandInServer {

    static final String ACTIVESYNC_PATH = "/Microsoft-Server-ActiveSync";
    static final String VERSIONS = "2.5,12.0,12.1,14.0,14.1,16.0,16.1";

    private final Mailbox mMailbox;
    private final Map<String, Command> mCommands = new HashMap<>();
    private final HttpServer mServer;
    private final List<Runnable> mStoppers = new ArrayList<>();

    /** A server with those settings; port 0 takes a free port. Not started. */
    public StandInServer(Properties settings) throws IOException {
        mMailbox = new Mailbox(settings);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(settings.getProperty("port", "0"))), 0);
        mServer.createContext(ACTIVESYNC_PATH, this::handle);
        // one thread per request, so that a waiting Ping does not hold the others up
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        addCommand("Provision", StandInServer::provision);
        MailboxCommands.register(this, mMailbox);
        DirectoryCommands.register(this, mMailbox);
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/standin.properties")) {
            settings.load(in);
        }
        StandInServer server = new StandInServer(settings);
        server.start();
        System.out.println("Stand-in Exchange ActiveSync server on http://127.0.0.1:" + server.getPort()
                + ACTIVESYNC_PATH + " (owner " + server.mMailbox.owner + ")");
    }

    void addCommand(String name, Command command) {
        mCommands.put(name, command);
    }

    void addContext(String path, HttpHandler handler) {
        mServer.createContext(path, handler);
    }

    public void start() {
        mServer.start();
    }

    /** What stop() also does: close the other listeners that commands opened. */
    void onStop(Runnable stopper) {
        mStoppers.add(stopper);
    }

    public void stop() {
        mServer.stop(0);
        for (Runnable stopper : mStoppers) {
            stopper.run();
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            EasCall call = new EasCall(exchange);
            call.user = authenticate(exchange, mMailbox);
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String moved = mMailbox.settings.getProperty("activesync.redirect." + host);
            if (call.user != null && moved != null) {
                // the mailbox is served at another host: 451 and the URL to use (MS-ASHTTP)
                reply = Reply.status(451);
                reply.headers.put("X-MS-Location", (exchange instanceof HttpsExchange ? "https://" : "http://")
                        + moved + ":" + exchange.getLocalAddress().getPort() + ACTIVESYNC_PATH);
            } else {
                reply = answer(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        send(exchange, reply);
    }

    private Reply answer(EasCall call) throws Exception {
        if (call.user == null) {
            // Only Basic authorization is read, while Exchange can also take other schemes such as
            // NTLM or Kerberos.
            Reply reply = Reply.status(401);
            reply.headers.put("WWW-Authenticate", "Basic realm=\"stand-in\"");
            return reply;
        }
        if ("OPTIONS".equals(call.method)) {
            Reply reply = Reply.status(200);
            // as Exchange's front end answers: the front-end server that took the request
            reply.headers.put("X-FEServer", "STANDIN");
            reply.headers.put("MS-Server-ActiveSync", "16.1");
            reply.headers.put("MS-ASProtocolVersions", VERSIONS);
            // This lists only the commands registered on this server, not the full set that an
            // Exchange server names.
            reply.headers.put("MS-ASProtocolCommands", String.join(",", mCommands.keySet()));
            return reply;
        }
        Command command = call.command == null ? null : mCommands.get(call.command);
        if (command == null) {
            return Reply.status(501);
        }
        if (!"Provision".equals(call.command)) {
            synchronized (mMailbox) {
                if (call.policyKey == null || !mMailbox.policyKeys.contains(call.policyKey)) {
                    // HTTP 449 is answered for every protocol version here. Exchange answers
                    // clients of version 14.0 and later with status 142 in the command body
                    // instead.
                    return Reply.status(449);
                }
            }
        }
        return command.handle(call, mMailbox);
    }

    /**
     * Provision: a request without a policy key gets the policy (the settings' "policy.Name=value"
     * entries, as an EASProvisionDoc) and a temporary key; acknowledging that key with status 1
     * gives the final key, which the other commands then need.
     */
    private static Reply provision(EasCall call, Mailbox mailbox) throws IOException {
        Element request = call.wbxml();
        Element policy = Wbxml.child(Wbxml.child(request, "Policies"), "Policy");
        if (policy == null) {
            return Reply.wbxml(Wbxml.el(PROVISION, "Provision", Wbxml.el(PROVISION, "Status", "2")));
        }
        String type = Wbxml.text(policy, "PolicyType");
        String key = Wbxml.text(policy, "PolicyKey");
        Element device = Wbxml.child(request, "DeviceInformation") == null ? null
                : Wbxml.el("Settings:", "DeviceInformation", Wbxml.el("Settings:", "Status", "1"));
        Element answer;
        synchronized (mailbox) {
            if (key == null) {
                String temporary = String.valueOf(1_000_000 + mailbox.tick());
                mailbox.temporaryPolicyKeys.add(temporary);
                List<Element> settings = new ArrayList<>();
                for (String name : mailbox.settings.stringPropertyNames()) {
                    if (name.startsWith("policy.")) {
                        settings.add(Wbxml.el(PROVISION, name.substring(7), mailbox.settings.getProperty(name)));
                    }
                }
                answer = Wbxml.el(PROVISION, "Policy", Wbxml.el(PROVISION, "PolicyType", type),
                        Wbxml.el(PROVISION, "Status", "1"), Wbxml.el(PROVISION, "PolicyKey", temporary),
                        Wbxml.el(PROVISION, "Data", Wbxml.el(PROVISION, "EASProvisionDoc", settings)));
            } else if (mailbox.temporaryPolicyKeys.remove(key) && "1".equals(Wbxml.text(policy, "Status"))) {
                String fin = String.valueOf(2_000_000 + mailbox.tick());
                mailbox.policyKeys.add(fin);
                answer = Wbxml.el(PROVISION, "Policy", Wbxml.el(PROVISION, "PolicyType", type),
                        Wbxml.el(PROVISION, "Status", "1"), Wbxml.el(PROVISION, "PolicyKey", fin));
            } else {
                // An unknown key or a refused policy: the policy status says so (5, policy key mismatch).
                answer = Wbxml.el(PROVISION, "Policy", Wbxml.el(PROVISION, "PolicyType", type),
                        Wbxml.el(PROVISION, "Status", "5"));
            }
        }
        return Reply.wbxml(Wbxml.el(PROVISION, "Provision", device, Wbxml.el(PROVISION, "Status", "1"),
                Wbxml.el(PROVISION, "Policies", answer)));
    }

    private static final String PROVISION = "Provision:";

    /** The user that the Basic authorization names with the right password, or null. */
    static String authenticate(HttpExchange exchange, Mailbox mailbox) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String user = credentials.substring(0, colon);
        String password = mailbox.users.get(user);
        return password != null && password.equals(credentials.substring(colon + 1)) ? user : null;
    }

    static void send(HttpExchange exchange, Reply reply) throws IOException {
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }
}
