package com.brivirix.hd3.api.base.protocol.msmultipart;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One part of a multipart ActiveSync reply, kept in a temporary file until the reply's contents
 * are consumed. Part 0 is the WBXML; the others are the data that its Part elements point to.
 */
public class Parts {

    private static final String TAG = "Parts";

    private final IFile mFile;
    private final long mLength;
    /** The streams handed out, closed when the part is deleted. */
    private final List<InputStream> mStreams = new ArrayList<>();

    Parts(IFile file, long length) {
        mFile = file;
        mLength = length;
    }

    /**
     * @return the number of bytes of the part
     */
    public long getLength() {
        return mLength;
    }

    /**
     * @return a new stream over the part's bytes; it is closed at the latest when the reply's
     *         contents are consumed
     */
    public synchronized InputStream getInputStream() throws IOException {
        InputStream in = mFile.newBufferedInputStream();
        // The stream is tracked so that delete() can close it before the file goes. Being
        // synchronized with delete(), no stream can be added while delete() is running.
        mStreams.add(in);
        return in;
    }

    /**
     * @return the part's bytes as UTF-8 text (a body part), or null when the part can't be read
     */
    public String getContent() {
        // This stream is not tracked; the try closes it.
        try (InputStream in = mFile.newBufferedInputStream()) {
            // Only the starting capacity is capped at 64 KiB; the buffer grows for larger parts.
            // The min keeps the int cast in range.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(mLength, 64 * 1024));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogTimber.tag(TAG).w("Failed to read a part: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Closes the streams handed out and deletes the file.
     */
    synchronized void delete() {
        for (InputStream in : mStreams) {
            try {
                in.close();
            } catch (IOException e) {
                // the file is deleted anyway
            }
        }
        // Cleared so that a second delete does not close the same streams again.
        mStreams.clear();
        mFile.delete();
    }
}
