/*
 * Reads a Sync reply that carries a signed MIME message and passes it to SignMimeParser, which
 * writes the data to smimeFile. A gzip-encoded body is decompressed first; there is no multipart
 * handling here. The entity is consumed and the connection disconnected on every path, including
 * failures. The getters delegate to the parser, which exists only when a non-empty body was
 * parsed.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.other.Parser;
import com.brivirix.hd3.api.base.protocol.other.SignMimeParser;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ResponseSyncSMimeFetch extends EASResponseWithBinaryBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    private SignMimeParser mimeParser = null;

    public ResponseSyncSMimeFetch(
            FileManager fileManager,
            NxConnectionResponseBase response,
            final IFile smimeFile) throws WbxmlException, NxHttpResponseException {
        super(fileManager, response);

        // With a content length of zero, mimeParser is never created, and only cleanup runs.
        if (getContentLength() != 0) {
            InputStream is = null;

            try {
                // Only the exact lowercase value "gzip" turns on decompression.
                final boolean gzipped = "gzip".equals(getContentEncoding());

                is = mEntity.getContent();
                if (gzipped) {
                    is = new BufferedInputStream(new GZIPInputStream(is));
                }

                // The parser reads directly from the possibly decompressed stream and writes its
                // output to smimeFile.
                mimeParser = new SignMimeParser(smimeFile, is);
                // A false result becomes a WbxmlException, while an EmptyStreamException below is
                // ignored and construction succeeds with mimeParser set.
                if (!mimeParser.parse()) {
                    throw new WbxmlException("parse fail");
                }
            } catch (Parser.EmptyStreamException e) {
                // pass
            } catch (IOException e) {
                // IOException and OutOfMemoryError are both rethrown as WbxmlException, so callers
                // handle a single exception type for a failed body.
                throw new WbxmlException(e);
            } catch (OutOfMemoryError e) {
                throw new WbxmlException(e);
            } finally {
                // The outer try/finally guarantees disconnect even if the cleanup steps inside
                // fail.
                try {
                    if (mEntity != null) {
                        try {
                            mEntity.consumeContent();
                        } catch (Exception e) {
                            // pass
                        }
                    }
                    // Only the gzip wrapper is closed; the plain entity stream is released through
                    // consumeContent.
                    if (is != null && is instanceof BufferedInputStream) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    // Disconnecting is the final step, after the entity has been consumed and the
                    // stream closed.
                    response.disconnect();
                }
            }
        } else {
            // The zero-length path uses the same cleanup order: consume the entity, then
            // disconnect.
            try {
                // Empty responses are ok
                if (mEntity != null) {
                    try {
                        mEntity.consumeContent();
                    } catch (Exception e) {
                        // pass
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

    /**
     * This and the other getters throw NullPointerException when the content length was zero,
     * because mimeParser was never assigned.
     */
    public String getSignMimeDataPath() {
        return mimeParser.getFilePath();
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
