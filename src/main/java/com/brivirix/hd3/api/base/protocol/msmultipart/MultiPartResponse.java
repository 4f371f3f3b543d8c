package com.brivirix.hd3.api.base.protocol.msmultipart;

import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a multipart ActiveSync reply (application/vnd.ms-sync.multipart, MS-ASCMD and MS-ASHTTP):
 * a little-endian int32 part count, then an (offset, length) int32 pair per part, offsets counted
 * from the start of the body, then the parts. Each part is written to a temporary file, in the
 * directory given by {@link #setTempDirectory(String)} or else the cache dir, until
 * {@link #consumeContents()} deletes them.
 */
public class MultiPartResponse {

    private final FileManager mFileManager;
    private final InputStream mInputStream;
    private String mTempDirectory;
    private Parts[] mParts = new Parts[0];
    private long mPosition;

    public MultiPartResponse(FileManager fileManager, InputStream inputStream) {
        mFileManager = fileManager;
        mInputStream = inputStream;
    }

    /**
     * @param path the directory for the part files; null for the cache dir
     */
    public void setTempDirectory(String path) {
        mTempDirectory = path;
    }

    /**
     * Reads the whole multipart body into part files.
     *
     * @throws IOException when the body is cut short, its table is invalid or a file can't be
     *                     written; the parts written so far are deleted
     */
    public void parse() throws IOException {
        // Deletes the files of an earlier parse, so parsing again on the same object leaves none
        // behind.
        consumeContents();
        // Counts bytes from the start of the body, the same origin as the table's offsets. With 2
        // parts the table ends at 4 + 2 * 8 = 20, so the first part can start at 20 at the
        // earliest.
        mPosition = 0;
        final int count = readInt();
        if (count <= 0) {
            throw new IOException("Invalid multipart part count: " + count);
        }
        // The table is read pair by pair, so a wrong count fails on the body's end rather than
        // on memory.
        final List<long[]> table = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final long offset = readInt();
            final long length = readInt();
            // readInt returns a signed int, so a value of 2^31 or more arrives negative and is
            // refused here.
            if (offset < 0 || length < 0) {
                throw new IOException("Invalid multipart part " + i + ": " + offset + ", " + length);
            }
            // The table index is kept so that each part can be stored back in table order after
            // sorting.
            table.add(new long[] {offset, length, i});
        }

        final Parts[] parts = new Parts[count];
        final File dir = mTempDirectory != null ? new File(mTempDirectory) : mFileManager.getCacheDir();
        try {
            // The parts are read in the order of their offsets, as the stream can't go back.
            final long[][] byOffset = table.toArray(new long[0][]);
            Arrays.sort(byOffset, (a, b) -> Long.compare(a[0], b[0]));
            for (long[] entry : byOffset) {
                // A part that starts inside the table or inside an earlier part is refused. Two
                // parts at the same offset fail here unless the first one is empty.
                if (entry[0] < mPosition) {
                    throw new IOException("Overlapping multipart part " + entry[2]);
                }
                // Bytes between parts are read and dropped. Bytes after the last part are never
                // read.
                skip(entry[0] - mPosition);
                final IFile file = mFileManager.createTempFile("part", null, dir);
                // The part is stored before it is copied, so the catch below also deletes a
                // half-written file.
                parts[(int) entry[2]] = new Parts(file, entry[1]);
                try (OutputStream out = file.newBufferedOutputStream()) {
                    // A part of length 0 leaves an empty file.
                    copy(out, entry[1]);
                }
            }
        } catch (IOException e) {
            // Entries for parts not reached yet are still null.
            for (Parts part : parts) {
                if (part != null) {
                    part.delete();
                }
            }
            throw e;
        }
        // Only set on success; after a failure getParts() stays empty, since consumeContents()
        // emptied it.
        mParts = parts;
    }

    /**
     * @return the parts in the order of the reply's table, empty before {@link #parse()}
     */
    public Parts[] getParts() {
        return mParts;
    }

    /**
     * Closes the parts' open streams and deletes their files.
     */
    public void consumeContents() {
        for (Parts part : mParts) {
            part.delete();
        }
        mParts = new Parts[0];
    }

    private int readInt() throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            final int b = mInputStream.read();
            if (b < 0) {
                throw new EOFException("Unexpected EOF in the multipart table");
            }
            // Little-endian: byte i is shifted by 8 * i. For example, the bytes 02 00 00 00 read
            // as 2. A fourth byte of 0x80 or more gives a negative value.
            value |= b << (8 * i);
        }
        mPosition += 4;
        return value;
    }

    private void skip(long count) throws IOException {
        final byte[] buf = new byte[8192];
        while (count > 0) {
            // Never reads past count, so the stream stops exactly at the part's end. The cast is
            // safe because the minimum is at most 8192.
            final int n = mInputStream.read(buf, 0, (int) Math.min(buf.length, count));
            if (n < 0) {
                throw new EOFException("Unexpected EOF in the multipart body");
            }
            count -= n;
            mPosition += n;
        }
    }

    private void copy(OutputStream out, long count) throws IOException {
        final byte[] buf = new byte[8192];
        while (count > 0) {
            final int n = mInputStream.read(buf, 0, (int) Math.min(buf.length, count));
            if (n < 0) {
                throw new EOFException("Unexpected EOF in a multipart part");
            }
            out.write(buf, 0, n);
            count -= n;
            mPosition += n;
        }
    }
}
