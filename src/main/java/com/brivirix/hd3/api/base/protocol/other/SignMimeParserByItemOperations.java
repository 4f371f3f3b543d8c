package com.brivirix.hd3.api.base.protocol.other;

import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.InputStream;

/**
 * Reads the reply to an ItemOperations Fetch of a signed (S/MIME) message in MIME form, writing
 * the whole MIME to the caller's file.
 */
public class SignMimeParserByItemOperations extends MimeHeaderParserByItemOperations {

    public SignMimeParserByItemOperations(FileManager fileManager, IFile file, InputStream in) {
        // -1 keeps the whole MIME rather than only its first bytes.
        super(fileManager, file, in, -1);
    }
}
