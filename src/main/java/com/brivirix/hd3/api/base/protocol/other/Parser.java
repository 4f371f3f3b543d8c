package com.brivirix.hd3.api.base.protocol.other;

import com.brivirix.hd3.api.base.protocol.WbxmlSerializer;

import org.kxml2.wap.Wbxml;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Streaming reader of a WBXML reply, for the replies that carry large data (MIME bodies,
 * attachments): the tags are walked one by one and a tag's content can be read as a stream, so
 * that it is written to a file while it is read instead of being held in memory. Tags are
 * numbered page * 64 + token, with the code pages of WbxmlHelper ({@link #tag(String, String)}).
 * Subclasses read one command's reply in {@link #parse()} and keep the values its callers ask for.
 */
public abstract class Parser {

    /**
     * The reply has no bytes at all.
     */
    public static class EmptyStreamException extends IOException {
        public EmptyStreamException() {
            super("Empty WBXML stream");
        }
    }

    /** The parent given to {@link #nextTag(int)} for the root element. */
    protected static final int DOCUMENT = 0;
    /** Returned by {@link #nextTag(int)} when the parent's end has been read. */
    protected static final int END = 1;

    /**
     * The token is the low 6 bits of a tag byte, so tag = page * 64 + token, the same numbering as
     * Serializer.
     */
    private static final int PAGE_SIZE = 64;
    /**
     * After masking with 0x3f, the codes 0 to 4 are WBXML global tokens, so no tag number is below
     * 5; DOCUMENT and END can't be mistaken for a tag.
     */
    private static final int FIRST_TAG = 0x05;

    // Kinds of token read by nextToken(), besides the tags themselves (which are >= 5).
    private static final int T_EOF = -1;
    private static final int T_END = -2;
    private static final int T_STRING = -3;
    private static final int T_OPAQUE = -4;
    private static final int T_ENTITY = -5;

    /**
     * Stays -1 until a Status is read.
     */
    protected int mSyncStatus = -1;
    protected int mFetchStatus = -1;
    protected String mServerId;

    private InputStream mIn;
    private final byte[] mBuf = new byte[8192];
    private int mPos;
    private int mLen;
    private boolean mStarted;
    private int mPage;
    /**
     * The tags of the open elements that have content, innermost last; it doubles when full.
     */
    private int[] mStack = new int[16];
    private int mDepth;
    private int mTag;
    /** The tag last returned by nextTag has no content (no end tag follows). */
    private boolean mEmptyTag;
    private boolean mHasContent;
    private long mOpaqueLength;
    private int mEntity;
    private ValueInputStream mValue;

    protected Parser(InputStream in) {
        mIn = in;
    }

    /**
     * Reads the whole reply.
     *
     * @return false when the reply is not the one this parser reads
     * @throws EmptyStreamException when the reply has no bytes
     * @throws IOException when the reply is not valid WBXML or can't be read or stored
     */
    public abstract boolean parse() throws IOException;

    /**
     * @return the status of the command (its root Status, or its collection's), -1 if none came
     */
    public int getSyncStatus() {
        return mSyncStatus;
    }

    /**
     * @return the status of the fetched item, -1 if none came
     */
    public int getFetchStatus() {
        return mFetchStatus;
    }

    /**
     * @return the server id of the fetched item, or null
     */
    public String getServerId() {
        return mServerId;
    }

    /**
     * The number of a tag, page * 64 + token, as the project's WBXML serializer writes it from the
     * code pages of WbxmlHelper.
     *
     * @param namespace the code page's namespace, such as "AirSync:"
     * @param name the tag's name in that page
     */
    protected static int tag(String namespace, String name) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final WbxmlSerializer serializer = new WbxmlSerializer();
        serializer.setOutput(out, null);
        try {
            serializer.startTag(namespace, name).endTag(namespace, name);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Either the token alone (page 0) or SWITCH_PAGE, page, token.
        final byte[] bytes = out.toByteArray();
        // Static field initializers can't throw checked exceptions, so a serializer failure is
        // rethrown unchecked. Example: token 0x0A on page 2 gives 2 * 64 + 10 = 138.
        return bytes.length == 1 ? bytes[0] : bytes[1] * PAGE_SIZE + bytes[2];
    }

    /**
     * Replaces the input, before anything has been read (the WBXML part of a multipart reply).
     */
    protected final void setInput(InputStream in) {
        // Only before the first nextTag call, while the buffer is still empty; bytes already
        // buffered from the old stream would otherwise still be read.
        mIn = in;
    }

    /**
     * Reads up to the next child of an open element; the content of a child that was not read is
     * skipped.
     *
     * @param parent the open element, or {@link #DOCUMENT} for the root
     * @return the child's tag, or {@link #END} once the parent's end (or the reply's) is read
     */
    protected final int nextTag(int parent) throws IOException {
        // The header is read on the first nextTag call, not in the constructor, so setInput can
        // still replace the stream.
        start();
        // Unread content of the last value is consumed first, so the next token read comes after
        // that tag's END.
        finishValue();
        // A tag without content has no END token, so asking for its children gives END at once.
        // The flag is cleared either way.
        if (mEmptyTag) {
            mEmptyTag = false;
            if (parent == mTag) {
                return END;
            }
        }
        // A parent that is not open, already closed or never opened, gives END without reading.
        final int level = levelOf(parent);
        if (level < 0) {
            return END;
        }
        while (true) {
            // Taken before the token is read, because a start tag with content pushes itself and
            // raises mDepth; only tokens read at the parent's level are its direct children.
            final int depth = mDepth;
            final int token = nextToken();
            switch (token) {
                case T_EOF:
                    // EOF outside every element ends the reply normally; inside an open element
                    // the reply was cut short.
                    if (depth == 0) {
                        return END;
                    }
                    throw new EOFException("Unexpected EOF");
                case T_END:
                    if (mDepth < level) {
                        return END;
                    }
                    break;
                case T_STRING:
                    // Text and opaque data of the parent, or of deeper elements being skipped, are
                    // consumed and dropped.
                    skipString();
                    break;
                case T_OPAQUE:
                    skipBytes(mOpaqueLength);
                    break;
                case T_ENTITY:
                    break;
                default:
                    if (depth == level) {
                        mTag = token;
                        mEmptyTag = !mHasContent;
                        return token;
                    }
            }
        }
    }

    /**
     * Skips the content of the tag last returned by {@link #nextTag(int)}.
     */
    protected final void skipTag() throws IOException {
        // Kept because each nextTag call overwrites mTag with the child it returns.
        final int tag = mTag;
        while (nextTag(tag) != END) {
            // the children's content is skipped by nextTag
        }
    }

    /**
     * @return the text of the tag last returned by {@link #nextTag(int)} (opaque data is read as
     *         UTF-8 too); empty for a tag without content
     */
    protected final String getValue() throws IOException {
        final InputStream in = getValueStream();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // All pieces are joined before decoding, so a UTF-8 character split between two pieces
        // still decodes whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * @return the integer value of the tag last returned by {@link #nextTag(int)}
     */
    protected final int getValueInt() throws IOException {
        // An empty value fails to parse and becomes an IOException, as does any non-digit text.
        final String value = getValue().trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IOException("Not an integer: " + value, e);
        }
    }

    /**
     * @return a stream over the content of the tag last returned by {@link #nextTag(int)}, which
     *         ends with the tag; what is not read of it is skipped by the next call to nextTag
     */
    protected final ValueInputStream getValueStream() throws IOException {
        // The empty flag moves into the stream; for an empty tag the stream reads no token and
        // ends at once.
        final boolean empty = mEmptyTag;
        mEmptyTag = false;
        mValue = new ValueInputStream(empty);
        return mValue;
    }

    /**
     * The content of one tag: its strings and opaque data, in order, as bytes.
     */
    protected final class ValueInputStream extends InputStream {
        private static final int NONE = 0;

        private final int mLevel;
        private boolean mDone;
        private boolean mOpaque;
        private int mKind = NONE;
        private long mRemaining;
        private byte[] mEntityBytes;
        private int mEntityPos;

        private ValueInputStream(boolean empty) throws IOException {
            // The depth with this tag open; the value ends when an END takes the depth below it.
            mLevel = mDepth;
            mDone = empty;
            // The first piece is read now, so that isOpaque() tells its kind at once.
            advance();
        }

        /**
         * @return whether the content is opaque data (raw bytes) rather than a string
         */
        public boolean isOpaque() {
            return mOpaque;
        }

        @Override
        public int read() throws IOException {
            final byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // InputStream's contract: asking for 0 bytes returns 0, not -1.
            if (len == 0) {
                return 0;
            }
            while (mKind != NONE) {
                int n;
                switch (mKind) {
                    case T_STRING:
                        n = readString(b, off, len);
                        break;
                    case T_OPAQUE:
                        // Reads never go past the opaque length, so the token after the data is
                        // left in the buffer.
                        n = mRemaining == 0 ? -1 : readBytes(b, off, (int) Math.min(len, mRemaining));
                        if (n > 0) {
                            mRemaining -= n;
                        }
                        break;
                    default:
                        n = Math.min(len, mEntityBytes.length - mEntityPos);
                        System.arraycopy(mEntityBytes, mEntityPos, b, off, n);
                        mEntityPos += n;
                        // All entity bytes have been given out.
                        if (n == 0) {
                            n = -1;
                        }
                }
                if (n > 0) {
                    return n;
                }
                // The current piece is used up; advance moves to the tag's next piece, or leaves
                // mKind NONE at its end.
                advance();
            }
            return -1;
        }

        /** Reads the rest of the content. */
        void drain() throws IOException {
            final byte[] buf = new byte[8192];
            while (read(buf, 0, buf.length) != -1) {
                // skipped
            }
        }

        /** Reads up to the next string, opaque data or entity of the tag, or its end. */
        private void advance() throws IOException {
            mKind = NONE;
            while (!mDone) {
                final int depth = mDepth;
                final int token = nextToken();
                if (token == T_EOF) {
                    throw new EOFException("Unexpected EOF");
                } else if (token == T_END) {
                    // An END that closes a nested element keeps the value going; only the tag's
                    // own END ends it.
                    mDone = mDepth < mLevel;
                } else if (depth > mLevel) {
                    // the content of an element nested in the value is not part of it
                    if (token == T_STRING) {
                        skipString();
                    } else if (token == T_OPAQUE) {
                        skipBytes(mOpaqueLength);
                    }
                } else if (token == T_STRING) {
                    mKind = T_STRING;
                    return;
                } else if (token == T_OPAQUE) {
                    mKind = T_OPAQUE;
                    mRemaining = mOpaqueLength;
                    mOpaque = true;
                    return;
                } else if (token == T_ENTITY) {
                    mKind = T_ENTITY;
                    // The entity's code point as UTF-8 bytes, e.g. entity 233 gives 0xC3 0xA9.
                    mEntityBytes = new String(Character.toChars(mEntity)).getBytes(StandardCharsets.UTF_8);
                    mEntityPos = 0;
                    return;
                }
            }
        }
    }

    private void finishValue() throws IOException {
        if (mValue != null) {
            final ValueInputStream value = mValue;
            mValue = null;
            value.drain();
        }
    }

    /** The depth of an open element, 0 for the document, -1 when it is not open. */
    private int levelOf(int tag) {
        if (tag == DOCUMENT) {
            return 0;
        }
        // Searched from the innermost, so of two open elements with the same tag the inner one is
        // taken.
        for (int i = mDepth - 1; i >= 0; i--) {
            if (mStack[i] == tag) {
                return i + 1;
            }
        }
        return -1;
    }

    /** Reads the WBXML header, once. */
    private void start() throws IOException {
        if (mStarted) {
            return;
        }
        mStarted = true;
        // The first byte is the WBXML version; no byte at all is reported as an empty reply.
        if (read() < 0) {
            throw new EmptyStreamException();
        }
        // public identifier, given by a string table index when it is 0
        if (readInt() == 0) {
            readInt();
        }
        readInt(); // charset: ActiveSync uses UTF-8
        skipBytes(readInt()); // string table, which ActiveSync does not use
    }

    /** Reads one token; page switches are taken in passing. */
    private int nextToken() throws IOException {
        while (true) {
            final int b = read();
            switch (b) {
                case -1:
                    return T_EOF;
                case Wbxml.SWITCH_PAGE:
                    // The page holds for every tag byte until the next switch, also across END
                    // tokens.
                    mPage = readRequired();
                    continue;
                case Wbxml.END:
                    // An END with no element open.
                    if (mDepth == 0) {
                        throw new IOException("invalid sp: END without a start tag");
                    }
                    mDepth--;
                    return T_END;
                case Wbxml.STR_I:
                    return T_STRING;
                case Wbxml.OPAQUE:
                    mOpaqueLength = readInt();
                    return T_OPAQUE;
                case Wbxml.ENTITY:
                    mEntity = (int) readInt();
                    return T_ENTITY;
                case Wbxml.STR_T:
                    throw new IOException("ActiveSync do not use String tables");
                default:
                    break;
            }
            // Global codes not handled above, such as LITERAL, PI or EXT, are refused.
            if ((b & 0x3f) < FIRST_TAG) {
                throw new IOException("Unsupported WBXML token 0x" + Integer.toHexString(b));
            }
            // Bit 0x80 marks a tag that has attributes.
            if ((b & 0x80) != 0) {
                throw new IOException("ActiveSync do not use attributes");
            }
            // Example: byte 0x45 on page 1 gives token 5, content bit set, tag 1 * 64 + 5 = 69,
            // which is pushed.
            final int tag = mPage * PAGE_SIZE + (b & 0x3f);
            mHasContent = (b & 0x40) != 0;
            if (mHasContent) {
                if (mDepth == mStack.length) {
                    final int[] stack = new int[mDepth * 2];
                    System.arraycopy(mStack, 0, stack, 0, mDepth);
                    mStack = stack;
                }
                mStack[mDepth++] = tag;
            }
            return tag;
        }
    }

    private boolean fill() throws IOException {
        int n;
        do {
            n = mIn.read(mBuf, 0, mBuf.length);
        } while (n == 0);
        if (n < 0) {
            return false;
        }
        mPos = 0;
        mLen = n;
        return true;
    }

    private int read() throws IOException {
        if (mPos == mLen && !fill()) {
            return -1;
        }
        return mBuf[mPos++] & 0xff;
    }

    private int readRequired() throws IOException {
        final int b = read();
        if (b < 0) {
            throw new EOFException("Unexpected EOF");
        }
        return b;
    }

    /** Reads a WBXML multi-byte unsigned integer. */
    private long readInt() throws IOException {
        long value = 0;
        int b;
        int count = 0;
        do {
            // At most 5 bytes, 35 bits, which fits a long. Example: 0x81 0x00 gives 128.
            if (++count > 5) {
                throw new IOException("invalid sp: integer too long");
            }
            b = readRequired();
            value = (value << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Copies bytes of an inline string up to its terminating 0, which is read once nothing is left. */
    private int readString(byte[] b, int off, int len) throws IOException {
        if (mPos == mLen && !fill()) {
            throw new EOFException("Unexpected EOF in a string");
        }
        // A string crossing a buffer refill or longer than len is returned in pieces; no piece
        // includes the terminating 0.
        final int limit = Math.min(mLen, mPos + len);
        int i = mPos;
        while (i < limit && mBuf[i] != 0) {
            i++;
        }
        final int n = i - mPos;
        if (n == 0) {
            // -1 is returned only when the terminator is next, and it is consumed with it, so the
            // next token can be read.
            mPos++; // the terminator
            return -1;
        }
        System.arraycopy(mBuf, mPos, b, off, n);
        mPos = i;
        return n;
    }

    private int readBytes(byte[] b, int off, int len) throws IOException {
        if (mPos == mLen && !fill()) {
            throw new EOFException("Unexpected EOF in opaque data");
        }
        final int n = Math.min(len, mLen - mPos);
        System.arraycopy(mBuf, mPos, b, off, n);
        mPos += n;
        return n;
    }

    private void skipString() throws IOException {
        while (true) {
            if (mPos == mLen && !fill()) {
                throw new EOFException("Unexpected EOF in a string");
            }
            while (mPos < mLen) {
                if (mBuf[mPos++] == 0) {
                    return;
                }
            }
        }
    }

    private void skipBytes(long count) throws IOException {
        while (count > 0) {
            if (mPos == mLen && !fill()) {
                throw new EOFException("Unexpected EOF in opaque data");
            }
            // Skips at most what is buffered, refilling until count bytes are passed.
            final int n = (int) Math.min(count, mLen - mPos);
            mPos += n;
            count -= n;
        }
    }
}
