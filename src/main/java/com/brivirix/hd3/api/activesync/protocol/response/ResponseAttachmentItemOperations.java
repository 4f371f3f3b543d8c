/*
 * Handles an ItemOperations fetch whose body is handed to FileItemOperationParser, together with
 * the target folder, content type and callback; that parser then supplies the file path, type, ids
 * and status values. The constructor reads the body only when the reported length is nonzero,
 * unwrapping gzip first, and in every branch it drains the entity and disconnects. The accessor
 * methods delegate to the parser, which stays unassigned when the length is zero, so they need a
 * response with a body. toString and cleanup check for that case themselves.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.other.FileItemOperationParser;
import com.brivirix.hd3.api.base.protocol.other.Parser;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ResponseAttachmentItemOperations extends EASResponseWithBinaryBody {

    /**
     * Returned by getCommand, overriding the base class's null.
     */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;

    private FileItemOperationParser fileItemOperationParser;

    /**
     * Constructor; digests the response
     *
     * @param fileManager the file manager
     * @param folder the attachment folder
     * @param response the HttpResponse
     * @param decodeOption the attachment response callback
     * @throws WbxmlException
     * @throws NxHttpResponseException
     */
    public ResponseAttachmentItemOperations(final FileManager fileManager, final String folder, final NxConnectionResponseBase response,
                                            final FileManager.IAttachmentResponse decodeOption)
            throws WbxmlException, NxHttpResponseException {
        super(fileManager, response);
        // Any nonzero length, including a negative one, takes the parsing branch.
        if (getContentLength() != 0) {
            InputStream inputStream = null;

            try {
                final boolean isGzipEncoding = "gzip".equalsIgnoreCase(getContentEncoding());
                inputStream = mEntity.getContent();
                if (isGzipEncoding) {
                    // This buffered wrapper around gzip decompression is the only stream the
                    // constructor closes itself, since the finally block tests for
                    // BufferedInputStream.
                    inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
                }

                fileItemOperationParser = new FileItemOperationParser(fileManager, folder, inputStream, getContentType(), decodeOption);
                // A false result from parse becomes a WbxmlException, which still passes through
                // the finally block below.
                if (!fileItemOperationParser.parse()) {
                    throw new WbxmlException("parse fail");
                }
            } catch (Parser.EmptyStreamException e) {
                // 이거 발생한 것은 빈 스트림에 대해서 파서를 설정한 것.
            } catch (IOException e) {
                throw new WbxmlException(e);
            } catch (OutOfMemoryError e) {
                throw new WbxmlException(e);
            } finally {
                if (mEntity != null) {
                    try {
                        mEntity.consumeContent();
                    } catch (Exception e) {
                    }
                }

                // The raw entity stream is left to consumeContent; only the gzip wrapper created
                // above is closed here.
                if (inputStream != null && inputStream instanceof BufferedInputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                response.disconnect();
            }
        } else {
            // Empty body: nothing is parsed, but the entity is drained and the connection released
            // in the same way.
            try {
                if (mEntity != null) {
                    try {
                        mEntity.consumeContent();
                    } catch (Exception e) {
                    }
                }
            } finally {
                response.disconnect();
            }
        }
    }

    @Override
    public String toString() {
        // A missing path or type prints as "none"; for an empty body the result is "download file
        // : none\nfile type : none".
        String downloadFile = fileItemOperationParser == null ? null : getDownloadFilePath();
        downloadFile = downloadFile == null ? "none" : downloadFile;
        String type = fileItemOperationParser == null ? null : getFileType();
        type = type == null ? "none" : type;
        return "download file : " + downloadFile + "\n" + "file type : " + type;
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    public String getDownloadFilePath() {
        return fileItemOperationParser.getFilePath();
    }

    public String getFileType() {
        return fileItemOperationParser.getContentType();
    }

    public int getSyncStatus() {
        return fileItemOperationParser.getSyncStatus();
    }

    public String getServerId() {
        return fileItemOperationParser.getServerId();
    }

    public String getCollectionId() {
        return fileItemOperationParser.getCollectionId();
    }

    public int getFetchStatus() {
        return fileItemOperationParser.getFetchStatus();
    }

    public boolean isBinaryContents() {
        return fileItemOperationParser.isBinaryContents();
    }

    /**
     * Does nothing when no parser was created; otherwise it delegates to the parser's own cleanup.
     */
    public void cleanup() {
        if (fileItemOperationParser != null) {
            fileItemOperationParser.cleanup();
        }
    }
}
