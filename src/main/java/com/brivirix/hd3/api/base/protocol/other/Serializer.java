package com.brivirix.hd3.api.base.protocol.other;

import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import org.kxml2.wap.Wbxml;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a WBXML 1.3 body (UTF-8, no string table) straight to a file, so that a large part such
 * as a message's MIME never has to be held in memory. Tags are numbered page * 64 + token, with
 * the code pages of WbxmlHelper (MS-ASWBXML); the file is opened by the first write and closed by
 * {@link #done()}.
 */
public class Serializer {

    private static final int PAGE_SIZE = 64;

    private final IFile mFile;
    private OutputStream mOut;
    private int mPage;
    private int mDepth;

    public Serializer(IFile file) {
        mFile = file;
    }

    /**
     * Opens a tag that has content; {@link #end()} closes it.
     */
    public Serializer start(int tag) throws IOException {
        writeTag(tag, true);
        mDepth++;
        return this;
    }

    /**
     * Closes the innermost open tag.
     */
    public Serializer end() throws IOException {
        if (mDepth == 0) {
            throw new IOException("No open tag to end");
        }
        // Closes the innermost tag opened by start.
        out().write(Wbxml.END);
        mDepth--;
        return this;
    }

    /**
     * Writes a tag without content.
     */
    public Serializer tag(int tag) throws IOException {
        writeTag(tag, false);
        return this;
    }

    /**
     * Writes a tag holding an inline string; a null or empty value gives a tag without content.
     */
    public Serializer data(int tag, String value) throws IOException {
        // An empty or null value is written as a tag without content, not as an empty string.
        if (value == null || value.isEmpty()) {
            return tag(tag);
        }
        start(tag);
        final OutputStream out = out();
        out.write(Wbxml.STR_I);
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.write(0);
        return end();
    }

    /**
     * Writes a tag holding the bytes of a file as opaque data.
     */
    public Serializer dataFile(int tag, IFile file) throws IOException {
        long length = file.length();
        // Lengths up to 2^32 - 1 are accepted; writeInt needs at most 5 bytes for them.
        if (length > 0xffffffffL) {
            throw new IOException("File too large for WBXML opaque data: " + length);
        }
        start(tag);
        final OutputStream out = out();
        out.write(Wbxml.OPAQUE);
        writeInt(out, length);
        try (InputStream in = file.newBufferedInputStream()) {
            final byte[] buf = new byte[8192];
            // Exactly the announced length is written, even if the file grows meanwhile.
            while (length > 0) {
                // Never reads more than the bytes still owed, so exactly the announced length goes
                // out.
                final int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) {
                    // Fails with part of the data already written.
                    throw new EOFException("File shorter than its length: " + file.getAbsolutePath());
                }
                out.write(buf, 0, n);
                length -= n;
            }
        }
        return end();
    }

    /**
     * Ends the body and closes the file.
     *
     * @throws IOException when a tag is still open, or the file can't be written
     */
    public void done() throws IOException {
        // A serializer that wrote nothing still opens the file here and writes the header. The
        // file is closed before the open-tag check, so it is closed even when that check throws.
        final OutputStream out = out();
        out.flush();
        out.close();
        if (mDepth != 0) {
            throw new IOException(mDepth + " tags left open");
        }
    }

    private void writeTag(int tag, boolean hasContent) throws IOException {
        final int page = tag / PAGE_SIZE;
        final int token = tag % PAGE_SIZE;
        // Tokens 0 to 4 are WBXML global codes, not tags.
        if (token < 0x05) {
            throw new IllegalArgumentException("Not a WBXML tag: " + tag);
        }
        final OutputStream out = out();
        // A page switch is written only when the page changes; after the header the page is 0.
        if (page != mPage) {
            out.write(Wbxml.SWITCH_PAGE);
            out.write(page);
            mPage = page;
        }
        // Bit 0x40 marks a tag whose content follows, ended by an END.
        out.write(hasContent ? token | 0x40 : token);
    }

    /** The file's stream, opened and given the WBXML header on first use. */
    private OutputStream out() throws IOException {
        if (mOut == null) {
            mOut = mFile.newBufferedOutputStream();
            mOut.write(0x03); // WBXML 1.3
            mOut.write(0x01); // unknown public identifier
            mOut.write(0x6a); // UTF-8
            mOut.write(0x00); // no string table
            mPage = 0;
        }
        return mOut;
    }

    /** Writes a WBXML multi-byte unsigned integer. */
    private static void writeInt(OutputStream out, long value) throws IOException {
        final byte[] buf = new byte[5];
        int i = 0;
        do {
            // 7-bit groups, least significant first, then written most significant first, all but
            // the last with bit 0x80. Example: 300 gives 0x82 0x2C.
            buf[i++] = (byte) (value & 0x7f);
            value >>>= 7;
        } while (value != 0);
        while (i > 1) {
            out.write(buf[--i] | 0x80);
        }
        out.write(buf[0]);
    }
}
