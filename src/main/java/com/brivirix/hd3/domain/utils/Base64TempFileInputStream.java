package com.brivirix.hd3.domain.utils;

import android.util.Base64;
import android.util.Base64InputStream;

import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;

/**
 * Reads a temporary file of base64 text as the bytes it encodes, and deletes the file when
 * closed. Bad base64 makes a read throw {@link android.util.Base64DataException}; the reader may
 * then {@link #expire()} this stream, which keeps the file so that it can be read again another
 * way.
 */
public class Base64TempFileInputStream extends BinaryTempFileInputStream {

    public Base64TempFileInputStream(IFile file) throws IOException {
        // Decodes while reading. Base64.DEFAULT accepts line breaks in the text.
        super(file, new Base64InputStream(file.newBufferedInputStream(), Base64.DEFAULT));
    }

    /** Closes the stream but leaves the file in place. */
    public void expire() throws IOException {
        // Also marks the stream closed, so a later close() neither closes it again nor deletes the
        // file.
        close(true);
    }
}
