package com.brivirix.hd3.domain.platform.cypher.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * A file that the application stores, read and written through streams.
 */
public interface IFile {
    BufferedInputStream newBufferedInputStream() throws IOException;

    BufferedOutputStream newBufferedOutputStream() throws IOException;

    boolean exists();

    long length();

    String getAbsolutePath();

    void delete();
}
