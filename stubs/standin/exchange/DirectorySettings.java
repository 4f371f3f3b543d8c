// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import org.kxml2.kdom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The Settings command: the owner's out-of-office (Oof Get and Set, kept here; the settings'
 * "oof.state", "oof.start", "oof.end" at start), DeviceInformation Set and DevicePassword Set
 * (kept per device), UserInformation Get (the owner's addresses from "owner.addresses" and the
 * mailboxes of "owner.accounts") and RightsManagementInformation Get (the templates
 * "rm.template.N=id|name|description").
 */
final class DirectorySettings {

    private static final String NS = "Settings:";
    private static final String RM = "RightsManagement:";
    private static final String[] AUDIENCES = {"AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown"};

    /**
     * The out-of-office state and messages, device information and device passwords live only in
     * this object and are rebuilt from the settings each time the server starts, whereas a real
     * ActiveSync server keeps them with the mailbox.
     */
    private final Mailbox mMailbox;
    private int mOofState;
    private String mOofStart;
    private String mOofEnd;
    /** Per audience: enabled ("0"/"1"), reply message, body type ("Text"/"HTML"). */
    private final Map<String, String[]> mOofMessages = new LinkedHashMap<>();
    /** Device id to its information (tag to text) and to its recovery password. */
    private final Map<String, Map<String, String>> mDevices = new LinkedHashMap<>();
    private final Map<String, String> mDevicePasswords = new LinkedHashMap<>();

    private DirectorySettings(Mailbox mailbox) {
        mMailbox = mailbox;
        mOofState = Integer.parseInt(mailbox.settings.getProperty("oof.state", "0").trim());
        mOofStart = mailbox.settings.getProperty("oof.start");
        mOofEnd = mailbox.settings.getProperty("oof.end");
    }

    static void register(StandInServer server, Mailbox mailbox) {
        DirectorySettings settings = new DirectorySettings(mailbox);
        server.addCommand("Settings", settings::settings);
    }

    private Reply settings(EasCall call, Mailbox mailbox) throws Exception {
        Element request = call.wbxml();
        if (request == null || !"Settings".equals(request.getName())) {
            return Reply.wbxml(Wbxml.el(NS, "Settings", Wbxml.el(NS, "Status", "2")));
        }
        List<Element> answers = new ArrayList<>();
        synchronized (mailbox) {
            for (Element part : Wbxml.children(request, null)) {
                Element get = Wbxml.child(part, "Get");
                Element set = Wbxml.child(part, "Set");
                switch (part.getName()) {
                    case "Oof":
                        answers.add(get != null ? oofGet(get) : set != null ? oofSet(set) : status("Oof", "2"));
                        break;
                    case "DeviceInformation":
                        answers.add(deviceInformation(call.deviceId, set));
                        break;
                    case "DevicePassword":
                        String password = Wbxml.text(set, "Password");
                        if (password != null) {
                            // The password is stored but nothing here ever reads it back.
                            mDevicePasswords.put(call.deviceId, password);
                        }
                        answers.add(status("DevicePassword", password == null ? "2" : "1"));
                        break;
                    case "UserInformation":
                        answers.add(get == null ? status("UserInformation", "2")
                                : userInformation(call.protocolVersion));
                        break;
                    case "RightsManagementInformation":
                        answers.add(get == null ? status("RightsManagementInformation", "2") : rightsManagement());
                        break;
                    default:
                        return Reply.wbxml(Wbxml.el(NS, "Settings", Wbxml.el(NS, "Status", "2")));
                }
            }
        }
        return Reply.wbxml(Wbxml.el(NS, "Settings", Wbxml.el(NS, "Status", "1"), answers));
    }

    private static Element status(String name, String status, Object... content) {
        return Wbxml.el(NS, name, Wbxml.el(NS, "Status", status), Arrays.asList(content));
    }

    private Element oofGet(Element get) {
        boolean html = "HTML".equalsIgnoreCase(Wbxml.text(get, "BodyType"));
        List<Element> messages = new ArrayList<>();
        for (Map.Entry<String, String[]> message : mOofMessages.entrySet()) {
            String[] m = message.getValue();
            boolean storedHtml = "HTML".equalsIgnoreCase(m[2]);
            String text = m[1] == null ? null : html == storedHtml ? m[1]
                    : html ? "<html><body>" + m[1].replace("&", "&amp;").replace("<", "&lt;") + "</body></html>"
                    : m[1].replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&amp;", "&").trim();
            messages.add(Wbxml.el(NS, "OofMessage", Wbxml.el(NS, message.getKey()), Wbxml.el(NS, "Enabled", m[0]),
                    text == null ? null : Wbxml.el(NS, "ReplyMessage", text),
                    Wbxml.el(NS, "BodyType", html ? "HTML" : "Text")));
        }
        return status("Oof", "1", Wbxml.el(NS, "Get", Wbxml.el(NS, "OofState", mOofState),
                mOofState == 2 ? Wbxml.el(NS, "StartTime", mOofStart) : null,
                mOofState == 2 ? Wbxml.el(NS, "EndTime", mOofEnd) : null, messages));
    }

    /** Oof Set: state 0, 1 or 2 (2 needs a start before its end); the messages of each audience. */
    private Element oofSet(Element set) {
        String state = Wbxml.text(set, "OofState");
        String start = Wbxml.text(set, "StartTime");
        String end = Wbxml.text(set, "EndTime");
        if (state == null || !state.trim().matches("[012]")) {
            return status("Oof", "2");
        }
        int newState = Integer.parseInt(state.trim());
        if (newState == 2 && (DirectoryCommands.date(start) == null || DirectoryCommands.date(end) == null
                || !DirectoryCommands.date(start).before(DirectoryCommands.date(end)))) {
            return status("Oof", "5");
        }
        mOofState = newState;
        if (start != null && !start.isEmpty()) {
            mOofStart = start;
            mOofEnd = end;
        }
        for (Element message : Wbxml.children(set, "OofMessage")) {
            for (String audience : AUDIENCES) {
                if (Wbxml.child(message, audience) != null) {
                    mOofMessages.put(audience, new String[]{"1".equals(Wbxml.text(message, "Enabled")) ? "1" : "0",
                            Wbxml.text(message, "ReplyMessage"), Wbxml.text(message, "BodyType")});
                }
            }
        }
        return status("Oof", "1");
    }

    private Element deviceInformation(String deviceId, Element set) {
        if (set == null) {
            return status("DeviceInformation", "2");
        }
        Map<String, String> information = new TreeMap<>();
        for (Element e : Wbxml.children(set, null)) {
            information.put(e.getName(), DirectoryCommands.textOf(e));
        }
        mDevices.put(deviceId, information);
        return status("DeviceInformation", "1");
    }

    /**
     * The owner's SMTP addresses; from 14.1 on as Accounts: the owner's own, then each mailbox
     * the owner may send from.
     */
    private Element userInformation(String protocolVersion) {
        List<String> addresses = new ArrayList<>();
        addresses.add(mMailbox.owner);
        for (String address : mMailbox.settings.getProperty("owner.addresses", "").split(",")) {
            if (!address.trim().isEmpty()) {
                addresses.add(address.trim());
            }
        }
        List<Element> smtp = new ArrayList<>();
        for (String address : addresses) {
            smtp.add(Wbxml.el(NS, "SMTPAddress", address));
        }
        double version = protocolVersion == null ? 0 : Double.parseDouble(protocolVersion);
        if (version < 14.1) {
            return status("UserInformation", "1", Wbxml.el(NS, "Get", Wbxml.el(NS, "EmailAddresses", smtp)));
        }
        List<Element> accounts = new ArrayList<>();
        accounts.add(account(mMailbox.owner, smtp));
        for (String other : mMailbox.settings.getProperty("owner.accounts", "").split(",")) {
            if (!other.trim().isEmpty()) {
                accounts.add(account(other.trim(), List.of(Wbxml.el(NS, "SMTPAddress", other.trim()))));
            }
        }
        return status("UserInformation", "1", Wbxml.el(NS, "Get", Wbxml.el(NS, "Accounts", accounts)));
    }

    private Element account(String address, List<Element> smtp) {
        String[] gal = DirectoryCommands.gal(mMailbox, address);
        return Wbxml.el(NS, "Account", Wbxml.el(NS, "AccountId", Integer.toHexString(address.hashCode())),
                Wbxml.el(NS, "AccountName", gal[8].isEmpty() ? address : gal[8]),
                Wbxml.el(NS, "UserDisplayName", gal[0]),
                Wbxml.el(NS, "EmailAddresses", smtp, Wbxml.el(NS, "PrimarySmtpAddress", address)));
    }

    private Element rightsManagement() {
        List<Element> templates = new ArrayList<>();
        for (String name : new TreeSet<>(mMailbox.settings.stringPropertyNames())) {
            if (name.startsWith("rm.template.")) {
                String[] t = mMailbox.settings.getProperty(name).split("\\|", -1);
                templates.add(Wbxml.el(RM, "RightsManagementTemplate",
                        Wbxml.el(RM, "TemplateDescription", t.length > 2 ? t[2].trim() : ""),
                        Wbxml.el(RM, "TemplateID", t[0].trim()),
                        Wbxml.el(RM, "TemplateName", t.length > 1 ? t[1].trim() : "")));
            }
        }
        return status("RightsManagementInformation", "1",
                Wbxml.el(NS, "Get", Wbxml.el(RM, "RightsManagementTemplates", templates)));
    }
}
