/*
 * Reads an ItemOperations reply that carries a signed MIME message and hands it to
 * SignMimeParserByItemOperations, which writes the data to smimeFile. The body may be
 * gzip-compressed, and it may be wrapped in the ActiveSync multipart format, in which case only
 * the first part is parsed. In every path, including failures, the entity is consumed and the
 * connection is disconnected before the constructor returns or throws. The getters delegate to the
 * parser, so they work only after a non-empty body was parsed.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.msmultipart.MultiPartResponse;
import com.brivirix.hd3.api.base.protocol.msmultipart.Parts;
import com.brivirix.hd3.api.base.protocol.other.Parser;
import com.brivirix.hd3.api.base.protocol.other.SignMimeParserByItemOperations;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ResponseSignedMimeItemOperations extends EASResponseWithBinaryBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;

    private SignMimeParserByItemOperations mimeParser = null;
    private MultiPartResponse mMultiPartResponse = null;

    public ResponseSignedMimeItemOperations(
            FileManager fileManager,
            NxConnectionResponseBase response,
            final IFile smimeFile) throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);

        // A zero content length skips parsing entirely and only releases the entity and the
        // connection, which leaves mimeParser null.
        if (getContentLength() != 0) {
            InputStream is = null;
            InputStream base64DecodeStream = null;

            try {
                // The comparison is case-sensitive and matches only the exact value "gzip".
                final boolean gzipped = "gzip".equals(getContentEncoding());

                is = mEntity.getContent();
                // After this step, is always refers to the outermost stream, which is the one the
                // finally block later closes.
                if (gzipped) {
                    is = new BufferedInputStream(new GZIPInputStream(is));
                }

                // For a multipart reply, the whole stream is parsed first and only parts[0] is
                // passed on, so any later parts are ignored here but are held by
                // mMultiPartResponse until clear is called.
                if ("application/vnd.ms-sync.multipart".equalsIgnoreCase(getContentType())) {
                    mMultiPartResponse = new MultiPartResponse(fileManager, is);
                    mMultiPartResponse.parse();
                    Parts parts[] = mMultiPartResponse.getParts();
                    base64DecodeStream = parts[0].getInputStream();
                } else {
                    base64DecodeStream = is;
                }

                // The parser reads the chosen stream and writes its result to smimeFile;
                // fileManager is passed through to it.
                mimeParser = new SignMimeParserByItemOperations(fileManager, smimeFile, base64DecodeStream);

                // A false result is reported as a WbxmlException, so a parse failure looks the
                // same to callers as a broken body. An EmptyStreamException, by contrast, is
                // ignored and construction succeeds.
                if (!mimeParser.parse()) {
                    throw new WbxmlException("parse fail");
                }

            } catch (Parser.EmptyStreamException e) {
                /* pass */
            } catch (IOException e) {
                // Wrapping IOException lets the constructor declare only WbxmlException and
                // NxHttpResponseException.
                throw new WbxmlException(e);
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError while decompressing or parsing is also turned into a
                // WbxmlException rather than escaping as an Error.
                throw new WbxmlException(e);
            } finally {
                // The nested try makes sure disconnect runs even if consuming or closing throws
                // something that is not caught.
                try {
                    if (mEntity != null) {
                        try {
                            mEntity.consumeContent();
                        } catch (Exception e) {
                            /* pass */
                        }
                    }
                    // Only the gzip wrapper is closed here; the raw entity stream is left to
                    // consumeContent.
                    if (is != null && is instanceof BufferedInputStream) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    // Disconnecting happens last, after the entity has been consumed and the
                    // stream closed.
                    response.disconnect();
                }
            }
        } else {
            // This is the zero-length path, with the same cleanup order as the parsing path:
            // consume the entity, then disconnect.
            try {
                if (mEntity != null) {
                    try {
                        mEntity.consumeContent();
                    } catch (Exception e) {
                        /* pass */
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
     * mimeParser is null when the content length was zero or the stream was empty, so this getter
     * and the others below throw NullPointerException in those cases.
     */
    public String getSignMimeDataPath() {
        return mimeParser.getFilePath();
    }

    /**
     * Releases the contents held by the multipart reply, if there was one; for a plain body this
     * does nothing.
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
