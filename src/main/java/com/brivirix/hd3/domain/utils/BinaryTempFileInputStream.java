package com.brivirix.hd3.domain.utils;

import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes of a temporary file as they are, and deletes the file when closed.
 */
public class BinaryTempFileInputStream extends FilterInputStream {

    private final IFile mFile;
    /**
     * Makes closing idempotent, so the first close alone decides whether the file is deleted.
     */
    private boolean mClosed;

    public BinaryTempFileInputStream(IFile file) throws IOException {
        this(file, file.newBufferedInputStream());
    }

    /** Reads the file through in, a stream over its content. */
    protected BinaryTempFileInputStream(IFile file, InputStream in) {
        super(in);
        mFile = file;
    }

    @Override
    public void close() throws IOException {
        close(false);
    }

    /** Closes the stream, and deletes the file unless keepFile. */
    protected void close(boolean keepFile) throws IOException {
        // A second close, for example by try-with-resources after expire(), does nothing.
        if (mClosed) {
            return;
        }
        mClosed = true;
        try {
            super.close();
        } finally {
            // The file is deleted even when closing the stream throws.
            if (!keepFile) {
                mFile.delete();
            }
        }
    }
}
