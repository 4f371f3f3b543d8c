/*
 * Turns a stream of XmlSerializer calls into ActiveSync WBXML, in the order setOutput,
 * startDocument, then nested startTag, text and endTag calls, then endDocument. The static table
 * turns a namespace and name into a code page and a tag code. A start tag is held back until the
 * next call shows whether it has content, and a page switch is written only when a tag's page
 * differs from the current one. The pending tag, the current page and the opaque flag are shared
 * between startTag, text and endTag.
 */
package com.brivirix.hd3.api.base.protocol;

import org.kxml2.wap.Wbxml;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes WBXML 1.3 in UTF-8 with the ActiveSync code pages: each tag is looked up by its
 * namespace, text is written inline (ActiveSync uses no string table), and the text of the
 * opaque tags is base64 that is written as opaque bytes.
 */
public class WbxmlSerializer implements XmlSerializer {

    /** "namespace" + "name" to page * 256 + token. */
    private static final Map<String, Integer> TOKENS = new HashMap<>();

    static {
        for (int page = 0; page < WbxmlHelper.TAGS.length; page++) {
            String[] tags = WbxmlHelper.TAGS[page];
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] != null) {
                    // Null entries are gaps in a page and get no key, so startTag rejects them;
                    // the value packs the page above the low byte, and startTag splits it again
                    // with / 256 and % 256.
                    TOKENS.put(WbxmlHelper.NAMESPACES[page] + tags[i], page * 256 + WbxmlHelper.FIRST_TAG + i);
                }
            }
        }
    }

    private OutputStream mOut;
    /**
     * The current code page; it starts at 0 like the WBXML decoder, so tags of page 0 need no
     * switch at the start.
     */
    private int mPage;
    private int mDepth;
    /** The start tag not written yet, until it is known whether it has content. */
    private int mPendingToken = -1;
    /**
     * Whether the tag started last takes base64 text that must go out as opaque bytes.
     */
    private boolean mOpaque;

    @Override
    public void setOutput(OutputStream out, String encoding) {
        mOut = out;
        mPage = 0;
        mDepth = 0;
        // Resets the page and depth so one serializer can write another body.
        mPendingToken = -1;
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        mOut.write(0x03); // WBXML 1.3
        mOut.write(0x01); // unknown public identifier
        mOut.write(0x6a); // UTF-8
        mOut.write(0x00); // no string table
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        // Starting a child proves the parent has content, so the parent's held tag goes out with
        // its content bit.
        writePending(true);
        String qualified = namespace + name;
        Integer token = TOKENS.get(qualified);
        if (token == null) {
            throw new IOException("No ActiveSync token for " + qualified);
        }
        // For example, a packed token of 2 * 256 + 5 while on page 0 writes SWITCH_PAGE and 2,
        // then holds code 5.
        if (token / 256 != mPage) {
            mPage = token / 256;
            mOut.write(Wbxml.SWITCH_PAGE);
            mOut.write(mPage);
        }
        mPendingToken = token % 256;
        mOpaque = Arrays.asList(WbxmlHelper.OPAQUE_TAGS).contains(qualified);
        mDepth++;
        return this;
    }

    private void writePending(boolean hasContent) throws IOException {
        if (mPendingToken >= 0) {
            // Bit 0x40 of a tag code marks a tag with content, which must later be closed by END.
            mOut.write(hasContent ? mPendingToken | 0x40 : mPendingToken);
            mPendingToken = -1;
        }
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        // Empty text is dropped so that a tag with only empty text is still written as a tag
        // without content.
        if (text.isEmpty()) {
            return this;
        }
        writePending(true);
        if (mOpaque) {
            // The MIME decoder skips line breaks in the base64.
            byte[] data = Base64.getMimeDecoder().decode(text);
            mOut.write(Wbxml.OPAQUE);
            writeInt(data.length);
            mOut.write(data);
        } else {
            mOut.write(Wbxml.STR_I);
            mOut.write(text.getBytes(StandardCharsets.UTF_8));
            mOut.write(0);
        }
        return this;
    }

    /**
     * Writes a WBXML multi-byte integer, seven bits per byte with the most significant group first
     * and bit 0x80 on every byte but the last; for 300 the groups are 0x2C and 0x02, written as
     * 0x82 then 0x2C.
     */
    private void writeInt(int value) throws IOException {
        byte[] buf = new byte[5];
        int idx = 0;
        do {
            buf[idx++] = (byte) (value & 0x7f);
            value = value >> 7;
        } while (value != 0);
        while (idx > 1) {
            mOut.write(buf[--idx] | 0x80);
        }
        mOut.write(buf[0]);
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        return text(new String(buf, start, len));
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        // A tag still held here had no content: it is written without the content bit and needs no
        // END.
        if (mPendingToken >= 0) {
            writePending(false);
        } else {
            mOut.write(Wbxml.END);
        }
        mDepth--;
        return this;
    }

    @Override
    public void endDocument() throws IOException {
        // Only flushes; tags left open are not closed.
        flush();
    }

    @Override
    public void flush() throws IOException {
        mOut.flush();
    }

    @Override
    public int getDepth() {
        return mDepth;
    }

    /** Namespaces pick the code page; there is nothing to declare. */
    @Override
    public void setPrefix(String prefix, String namespace) {
    }

    /** Whitespace between the tags of the XML form is not content. */
    @Override
    public void ignorableWhitespace(String text) {
    }

    /**
     * WBXML attributes are not written; attribute calls fail.
     */
    @Override
    public XmlSerializer attribute(String namespace, String name, String value) {
        throw new UnsupportedOperationException("ActiveSync has no attributes");
    }

    @Override
    public void setOutput(Writer writer) {
        throw new UnsupportedOperationException("WBXML is binary");
    }

    @Override
    public void setFeature(String name, boolean state) {
        throw new UnsupportedOperationException(name);
    }

    @Override
    public boolean getFeature(String name) {
        return false;
    }

    @Override
    public void setProperty(String name, Object value) {
        throw new UnsupportedOperationException(name);
    }

    @Override
    public Object getProperty(String name) {
        return null;
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return null;
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * CDATA is written as ordinary inline or opaque text.
     */
    @Override
    public void cdsect(String text) throws IOException {
        text(text);
    }

    @Override
    public void entityRef(String name) {
        throw new UnsupportedOperationException(name);
    }

    /**
     * Processing instructions, comments and doctype declarations write nothing.
     */
    @Override
    public void processingInstruction(String pi) {
    }

    @Override
    public void comment(String comment) {
    }

    @Override
    public void docdecl(String docdecl) {
    }
}
