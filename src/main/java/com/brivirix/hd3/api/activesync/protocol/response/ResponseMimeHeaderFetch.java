/*
 * Reads an ActiveSync ItemOperations response that carries an item's MIME headers and hands the
 * body to MimeHeaderParserByItemOperations, which writes into the given file up to limitedSize. A
 * gzip body is decompressed first, and a multipart body is unpacked to its first part. All parsing
 * happens in the constructor, and each path ends by consuming the entity and disconnecting the
 * response. The getters then read the parser's results, such as the data path, MIME size,
 * truncation flag, statuses and server id.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.msmultipart.MultiPartResponse;
import com.brivirix.hd3.api.base.protocol.msmultipart.Parts;
import com.brivirix.hd3.api.base.protocol.other.MimeHeaderParserByItemOperations;
import com.brivirix.hd3.api.base.protocol.other.Parser;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ResponseMimeHeaderFetch extends EASResponseWithBinaryBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;
    /**
     * Stays null when the content length is zero or the stream proves empty, and the getters below
     * read it without a null check.
     */
    private MimeHeaderParserByItemOperations mimeParser = null;
    /**
     * Set only for multipart bodies; clear() uses it to consume the parts' contents.
     */
    private MultiPartResponse mMultiPartResponse = null;

    public ResponseMimeHeaderFetch(FileManager fileManager, NxConnectionResponseBase response, final IFile file,
                                   int limitedSize) throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);

        // A zero content length skips parsing entirely, but the else branch still consumes the
        // entity and disconnects.
        if (getContentLength() != 0) {
            InputStream networkStream = null;
            InputStream stream = null;

            try {
                final boolean isGzip = "gzip".equals(getContentEncoding());

                networkStream = mEntity.getContent();

                // Decompression is applied before the content-type check, so a gzip-compressed
                // multipart body is unzipped before MultiPartResponse parses it.
                if (isGzip) {
                    networkStream = new BufferedInputStream(new GZIPInputStream(networkStream));
                }

                if ("application/vnd.ms-sync.multipart".equalsIgnoreCase(getContentType())) {

                    mMultiPartResponse = new MultiPartResponse(fileManager, networkStream);
                    mMultiPartResponse.parse();

                    // Only the first part is read; any further parts are left untouched until
                    // clear() consumes them.
                    final Parts[] parts = mMultiPartResponse.getParts();
                    // itemOperation response always has only 1 part
                    stream = parts[0].getInputStream();
                } else {
                    stream = networkStream;
                }


                mimeParser = new MimeHeaderParserByItemOperations(fileManager, file, stream, limitedSize);

                // A false parse result becomes a WbxmlException, as do IOException and
                // OutOfMemoryError, so callers handle a single exception type.
                boolean result = mimeParser.parse();
                if (!result) {
                    throw new WbxmlException("parse fail");
                }
            } catch (final Parser.EmptyStreamException e) {
                // This implies that the stream is in fact, empty
            } catch (final IOException e) {
                throw new WbxmlException(e);
            } catch (OutOfMemoryError e) {
                throw new WbxmlException(e);
            } finally {
                // Runs on success and on failure: it consumes the entity and ignores any error,
                // closes the gzip stream, and always disconnects.
                if (mEntity != null) {
                    try {
                        mEntity.consumeContent();
                    } catch (Exception e) {
                        // ignore
                    }
                }

                // Only a BufferedInputStream, such as the gzip wrapper built above, is closed
                // here, and the plain entity stream is left to consumeContent().
                if (networkStream != null && networkStream instanceof BufferedInputStream) {
                    try {
                        networkStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                response.disconnect();
            }
        } else {
            try {
                if (mEntity != null) {
                    try {
                        mEntity.consumeContent();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            } finally {
                response.disconnect();
            }
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    public String getDataPath() {
        return mimeParser.getFilePath();
    }

    /**
     * Does nothing for non-multipart responses, where mMultiPartResponse was never set.
     */
    public void clear() {
        if (mMultiPartResponse != null) {
            mMultiPartResponse.consumeContents();
        }
    }

    public int getMimeSize() {
        return mimeParser.getMimeSize();
    }

    public int getMimeTruncated() {
        return mimeParser.getMimeTruncated();
    }

    public int getSyncStatus() {
        return mimeParser.getSyncStatus();
    }

    public String getServerId() {
        return mimeParser.getServerId();
    }

    public int getFetchStatus() {
        return mimeParser.getFetchStatus();
    }
}
