package com.brivirix.hd3.api.base.protocol.other;

import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The MIME form of a message in a Sync ApplicationData or an ItemOperations Properties: the Email
 * MIMEData, MIMESize and MIMETruncated tags, or an AirSyncBase Body of type 4 (MIME) with its Data,
 * EstimatedDataSize and Truncated. The data is written to a file while it is read, keeping at most
 * a given number of bytes.
 */
final class MimeData {

    private static final int MIME_DATA = Parser.tag("Email:", "MIMEData");
    private static final int MIME_SIZE = Parser.tag("Email:", "MIMESize");
    private static final int MIME_TRUNCATED = Parser.tag("Email:", "MIMETruncated");
    private static final int BODY = Parser.tag("AirSyncBase:", "Body");
    private static final int TYPE = Parser.tag("AirSyncBase:", "Type");
    private static final int DATA = Parser.tag("AirSyncBase:", "Data");
    private static final int ESTIMATED_DATA_SIZE = Parser.tag("AirSyncBase:", "EstimatedDataSize");
    private static final int TRUNCATED = Parser.tag("AirSyncBase:", "Truncated");
    private static final int TYPE_MIME = 4;

    private final FileManager mFileManager;
    private final long mLimit;
    private IFile mFile;
    private boolean mWritten;
    /**
     * -1 means the server gave no size, so getSize falls back to the bytes read.
     */
    private int mSize = -1;
    private long mLength;
    private int mTruncated;

    /**
     * @param file the file to write, or null for a new cache file
     * @param fileManager creates the cache file when no file is given
     * @param limit the most bytes kept, or a negative number for all
     */
    MimeData(IFile file, FileManager fileManager, long limit) {
        mFile = file;
        mFileManager = fileManager;
        mLimit = limit;
    }

    /**
     * Reads a child of ApplicationData or Properties that belongs to the MIME form.
     *
     * @return false when the tag is not one of them (and was not read)
     */
    boolean parse(Parser parser, int tag) throws IOException {
        if (tag == MIME_DATA) {
            write(parser.getValueStream());
        } else if (tag == MIME_SIZE) {
            mSize = parser.getValueInt();
        } else if (tag == MIME_TRUNCATED) {
            mTruncated = toFlag(parser.getValue());
        } else if (tag == BODY) {
            int type = -1;
            int child;
            // Type must come before Data: Data of any other type, or before Type, is skipped.
            while ((child = parser.nextTag(BODY)) != Parser.END) {
                if (child == TYPE) {
                    type = parser.getValueInt();
                } else if (child == ESTIMATED_DATA_SIZE) {
                    mSize = parser.getValueInt();
                } else if (child == TRUNCATED) {
                    mTruncated = toFlag(parser.getValue());
                } else if (child == DATA && type == TYPE_MIME) {
                    write(parser.getValueStream());
                } else {
                    parser.skipTag();
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * @return the path of the written file, or null when no MIME data came
     */
    String getFilePath() {
        return mWritten ? mFile.getAbsolutePath() : null;
    }

    /**
     * @return the size the server gave, else the number of bytes of the data
     */
    int getSize() {
        // The counted length is clamped to int range.
        return mSize >= 0 ? mSize : (int) Math.min(mLength, Integer.MAX_VALUE);
    }

    /**
     * @return 1 when the server truncated the data, else 0
     */
    int getTruncated() {
        return mTruncated;
    }

    private void write(InputStream in) throws IOException {
        // The cache file is created on the first data, so no file exists when no MIME data comes.
        if (mFile == null) {
            mFile = mFileManager.createCacheTempFile("mime");
        }
        long length = 0;
        try (OutputStream out = mFile.newBufferedOutputStream()) {
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                // Bytes past the limit are read and dropped so the value is consumed to its end
                // and parsing can go on. With limit 10000 and reads of 8192 and 3000, 8192 then
                // 1808 bytes are written.
                if (mLimit < 0 || length < mLimit) {
                    out.write(buf, 0, mLimit < 0 ? n : (int) Math.min(n, mLimit - length));
                }
                // Counts every byte, kept or not, so mLength can exceed the limit: 11192 in that
                // example.
                length += n;
            }
        }
        mLength = length;
        mWritten = true;
    }

    private static int toFlag(String value) {
        final String v = value.trim();
        // Accepts "1" or "true" in any case, after trimming; anything else is 0.
        return "1".equals(v) || "true".equalsIgnoreCase(v) ? 1 : 0;
    }
}
