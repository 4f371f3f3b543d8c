package com.brivirix.hd3.api.base.protocol.other;

import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.InputStream;

/**
 * Reads the reply to a Sync that fetches a signed (S/MIME) message in MIME form, writing the MIME
 * to the caller's file.
 */
public class SignMimeParser extends MimeParser {

    public SignMimeParser(IFile file, InputStream in) {
        // No FileManager: the MIME goes to the given file, and MimeParser keeps all of it.
        super(file, null, in);
    }

    /**
     * @return the path of the file holding the MIME, or null when none came
     */
    public String getFilePath() {
        // The same path as getMimeData.
        return getMimeData();
    }
}
