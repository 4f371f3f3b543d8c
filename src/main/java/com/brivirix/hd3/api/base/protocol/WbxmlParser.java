package com.brivirix.hd3.api.base.protocol;

import org.kxml2.wap.Wbxml;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * kxml2's WBXML parser with the ActiveSync code pages. Each tag is known by the namespace of its
 * page and its name; opaque data is read as base64 text. A stream with no bytes at all fails with
 * a message that holds "__nine_empty__", so that an empty reply can be told from a broken one.
 */
public class WbxmlParser extends org.kxml2.wap.WbxmlParser {

    /**
     * This decides only what getNamespace reports; the tag tables always carry the namespace.
     */
    private final boolean mProcessNamespaces;
    /**
     * Base64 form of the current opaque token; it is null whenever the current token is not opaque
     * data.
     */
    private String mOpaqueText;

    public WbxmlParser(boolean processNamespaces) {
        mProcessNamespaces = processNamespaces;
        for (int page = 0; page < WbxmlHelper.TAGS.length; page++) {
            String[] tags = WbxmlHelper.TAGS[page];
            String[] qualified = new String[tags.length];
            for (int i = 0; i < tags.length; i++) {
                // The page's namespace travels with the name, and getName()/getNamespace()
                // split it again.
                qualified[i] = tags[i] == null ? null : WbxmlHelper.NAMESPACES[page] + tags[i];
            }
            setTagTable(page, qualified);
        }
    }

    @Override
    public void setInput(InputStream in, String encoding) throws XmlPullParserException {
        // The buffer lets the header be read ahead and then rewound, so the superclass still
        // parses it from the start.
        BufferedInputStream stream = new BufferedInputStream(in);
        try {
            // The header takes at most 21 bytes (one version byte plus four multi-byte integers of
            // up to 5 bytes each), so a mark of 32 survives until the reset.
            stream.mark(32);
            // This reads the version byte; a stream that ends here had no bytes at all.
            if (stream.read() < 0) {
                throw new XmlPullParserException("__nine_empty__: no WBXML in the body");
            }
            // version, public id (0 is followed by a string table index), charset
            if (readInt(stream) == 0) {
                readInt(stream);
            }
            readInt(stream);
            // The string table length must be 0, because the tag names and text are expected
            // inline.
            if (readInt(stream) != 0) {
                throw new XmlPullParserException("ActiveSync do not use String tables");
            }
            stream.reset();
        } catch (IOException e) {
            throw new XmlPullParserException("Unexpected EOF in the WBXML header", null, e);
        }
        super.setInput(stream, encoding);
    }

    /**
     * This reads a WBXML multi-byte integer: 7 bits per byte, most significant first, with bit
     * 0x80 meaning another byte follows. For example, 0x81 0x20 reads as 1 * 128 + 32 = 160.
     */
    private static int readInt(InputStream in) throws IOException {
        int result = 0;
        int b;
        do {
            b = in.read();
            if (b < 0) {
                throw new IOException("Unexpected EOF");
            }
            result = (result << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return result;
    }

    @Override
    public int nextToken() throws XmlPullParserException, IOException {
        // Cleared first, so that opaque text lasts for one token only.
        mOpaqueText = null;
        int type;
        try {
            type = super.nextToken();
        } catch (IOException e) {
            String message = e.getMessage();
            // A token missing from the tag tables is rethrown with a prefix that names the cause,
            // and the original error is kept as the cause.
            if (message != null && message.endsWith("undef.")) {
                throw new IOException("failed to find an id: " + message, e);
            }
            throw e;
        }
        if (type == WAP_EXTENSION && getWapCode() == Wbxml.OPAQUE) {
            // Opaque bytes become base64 text, so callers read binary tags as ordinary text
            // events.
            mOpaqueText = Base64.getEncoder().encodeToString((byte[]) getWapExtensionData());
            return TEXT;
        }
        return type;
    }

    @Override
    public int getEventType() throws XmlPullParserException {
        // This stays consistent with nextToken, which reports opaque data as TEXT.
        return mOpaqueText != null ? TEXT : super.getEventType();
    }

    @Override
    public String getText() {
        return mOpaqueText != null ? mOpaqueText : super.getText();
    }

    @Override
    public String getName() {
        // The table names carry the page's namespace, so everything up to the first colon is
        // stripped: "Email2:ConversationId" gives "ConversationId".
        String name = super.getName();
        int colon = name == null ? -1 : name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    @Override
    public String getNamespace() {
        String name = super.getName();
        int colon = name == null ? -1 : name.indexOf(':');
        // The namespace keeps its trailing colon ("Email2:"), the same form as NAMESPACES, so
        // namespace plus name is again a key of the serializer's token map.
        return !mProcessNamespaces || colon < 0 ? "" : name.substring(0, colon + 1);
    }
}
