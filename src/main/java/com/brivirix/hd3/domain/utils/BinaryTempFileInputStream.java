package com.brivirix.hd3.domain.utils;

import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads the bytes of a temporary file as they are, and deletes the file when closed.
 */
public class BinaryTempFileInputStream extends FilterInputStream {

    private final IFile mFile;
    private boolean mClosed;

    public BinaryTempFileInputStream(IFile file) throws IOException {
        super(file.newBufferedInputStream());
        mFile = file;
    }

    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }
        mClosed = true;
        try {
            super.close();
        } finally {
            mFile.delete();
        }
    }
}
