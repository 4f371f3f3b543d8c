package com.brivirix.hd3.api.base.protocol.other;

import com.brivirix.hd3.api.base.protocol.msmultipart.MultiPartResponse;
import com.brivirix.hd3.api.base.protocol.msmultipart.Parts;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Reads the reply to an ItemOperations Fetch of an attachment (MS-ASCMD ItemOperations, MS-ASAIRS
 * FileReference), writing its content to a new file of the attachment folder while it is read:
 * the base64 text of Properties/Data, decoded on the way, its opaque bytes, or the multipart part
 * that Properties/Part points to. With a decode option the copy goes through the option's
 * {@link FileManager.IAttachmentResponse#copyAll}.
 */
public class FileItemOperationParser extends ItemOperationsParser {

    private static final String MULTIPART = "application/vnd.ms-sync.multipart";
    private static final int DATA = tag("ItemOperations:", "Data");
    private static final int PART = tag("ItemOperations:", "Part");
    private static final int CONTENT_TYPE = tag("AirSyncBase:", "ContentType");

    private final FileManager mFileManager;
    private final String mFolder;
    private final FileManager.IAttachmentResponse mDecodeOption;
    private MultiPartResponse mMultiPartResponse;
    private IFile mFile;
    private String mContentType;

    /**
     * @param folder the folder of the attachment file, null for the cache dir
     * @param contentType the reply's content type; a multipart reply is split first
     * @param decodeOption receives the decoded content to copy it to the file; null to copy it
     *                     as it is
     * @throws IOException when a multipart reply can't be split
     */
    public FileItemOperationParser(FileManager fileManager, String folder, InputStream in, String contentType,
                                   FileManager.IAttachmentResponse decodeOption) throws IOException {
        super(in);
        mFileManager = fileManager;
        mFolder = folder;
        mDecodeOption = decodeOption;
        // A multipart reply holds the WBXML in part 0 and the content in later parts, so the
        // parser reads part 0 instead of the raw stream.
        if (MULTIPART.equalsIgnoreCase(contentType)) {
            mMultiPartResponse = new MultiPartResponse(fileManager, in);
            // Part files go to the attachment folder; a null folder is passed on as it is.
            mMultiPartResponse.setTempDirectory(folder);
            mMultiPartResponse.parse();
            setInput(mMultiPartResponse.getParts()[0].getInputStream());
        }
    }

    @Override
    protected boolean parseProperty(int tag) throws IOException {
        if (tag == CONTENT_TYPE) {
            mContentType = getValue();
        } else if (tag == DATA) {
            final ValueInputStream value = getValueStream();
            // Opaque data is copied byte for byte; text is base64, decoded while it streams, and
            // the MIME decoder tolerates line breaks. Its decoded length is unknown, hence -1.
            save(value.isOpaque() ? value : Base64.getMimeDecoder().wrap(value), -1);
        } else if (tag == PART) {
            final int index = getValueInt();
            final Parts[] parts = mMultiPartResponse != null ? mMultiPartResponse.getParts() : new Parts[0];
            // Part 0 is the reply itself, so valid indexes run from 1 to parts.length - 1; with
            // three parts, 1 or 2. A non-multipart reply has no parts, so any Part fails.
            if (index <= 0 || index >= parts.length) {
                throw new IOException("No multipart part " + index);
            }
            try (InputStream in = parts[index].getInputStream()) {
                save(in, parts[index].getLength());
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * @return the path of the attachment file, or null when no content came
     */
    public String getFilePath() {
        return mFile != null ? mFile.getAbsolutePath() : null;
    }

    /**
     * @return the attachment's content type as the server gave it, or null
     */
    public String getContentType() {
        return mContentType;
    }

    /**
     * @return true: the file holds the content's bytes, base64 Data being decoded as it is read
     */
    public boolean isBinaryContents() {
        return true;
    }

    /**
     * Deletes the attachment file and the multipart part files.
     */
    public void cleanup() {
        if (mFile != null) {
            mFile.delete();
            // Cleared so getFilePath returns null after cleanup.
            mFile = null;
        }
        if (mMultiPartResponse != null) {
            mMultiPartResponse.consumeContents();
        }
    }

    /**
     * @param length the number of bytes of the content, negative when unknown
     */
    private void save(InputStream in, long length) throws IOException {
        final File dir = mFolder != null ? new File(mFolder) : mFileManager.getCacheDir();
        // Each save makes a new file; the previous one is deleted only after this one is fully
        // written.
        final IFile file = mFileManager.createTempFile("attachment_file", null, dir);
        try (OutputStream out = file.newBufferedOutputStream()) {
            if (mDecodeOption != null) {
                // When the option declines the download, the file stays empty.
                if (mDecodeOption.begin(length)) {
                    mDecodeOption.copyAll(length, in, out);
                }
            } else {
                final byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            // On failure the partial file goes and mFile keeps the earlier content, if any.
            file.delete();
            throw e;
        }
        if (mFile != null) {
            mFile.delete();
        }
        mFile = file;
    }
}
