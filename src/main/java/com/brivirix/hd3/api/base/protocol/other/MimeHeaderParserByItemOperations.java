package com.brivirix.hd3.api.base.protocol.other;

import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the reply to an ItemOperations Fetch of a message in MIME form (MS-ASCMD ItemOperations,
 * MS-ASAIRS Body of type 4), writing the first bytes of the MIME, enough for its headers, to the
 * caller's file.
 */
public class MimeHeaderParserByItemOperations extends ItemOperationsParser {

    private final MimeData mMime;

    /**
     * @param fileManager not needed, as the MIME goes to the given file
     * @param limitedSize the most bytes of the MIME that are kept; negative for all of them
     */
    public MimeHeaderParserByItemOperations(FileManager fileManager, IFile file, InputStream in, int limitedSize) {
        super(in);
        // MimeData keeps the caller's file and the byte limit; each property tag of the reply is
        // handed to it through parseProperty.
        mMime = new MimeData(file, fileManager, limitedSize);
    }

    @Override
    protected boolean parseProperty(int tag) throws IOException {
        // MimeData returns false for a tag it does not take, as MimeParser also relies on when it
        // skips such tags.
        return mMime.parse(this, tag);
    }

    /**
     * @return the path of the file holding the MIME, or null when none came
     */
    public String getFilePath() {
        return mMime.getFilePath();
    }

    public int getMimeSize() {
        return mMime.getSize();
    }

    /**
     * @return 1 when the server truncated the MIME, else 0
     */
    public int getMimeTruncated() {
        return mMime.getTruncated();
    }
}
