/*
 * Reads a response body as MIME data instead of WBXML. When the body is non-empty, the constructor
 * opens the entity stream, wraps it in a GZIP decoder if the content encoding is gzip, and hands
 * it to a MIME parser that extracts the sync and fetch fields the getters expose. A parse failure,
 * I/O error or out-of-memory error is rethrown as a WbxmlException. In both branches the entity
 * content is consumed and the connection disconnected before the constructor returns.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.other.MimeParser;
import com.brivirix.hd3.api.base.protocol.other.Parser;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.manager.FileManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ResponseMimeFetch extends EASResponseWithBinaryBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    /**
     * Set only when the body length is non-zero and the parser was created; the getters below read
     * through it.
     */
    private MimeParser mimeParser;

    public ResponseMimeFetch(FileManager fileManager, EmlManager emlManager, NxConnectionResponseBase response)
            throws WbxmlException, NxHttpResponseException {
        super(fileManager, response);

        if (getContentLength() != 0) {
            InputStream is = null;
            try {
                // The check compares exactly to "gzip"; any other encoding, or none, passes the
                // raw stream straight to the parser.
                boolean gzip = "gzip".equals(getContentEncoding());
                is = mEntity.getContent();
                if (gzip) {
                    is = new BufferedInputStream(new GZIPInputStream(is));
                }
                mimeParser = new MimeParser(fileManager, emlManager, is);
                // A false return from parse is turned into a WbxmlException, so construction fails
                // instead of completing.
                if (!mimeParser.parse()) {
                    throw new WbxmlException("parse fail");
                }
            } catch (Parser.EmptyStreamException e) {
                throw new WbxmlException(e);
            } catch (IOException e) {
                throw new WbxmlException(e);
            } catch (OutOfMemoryError e) {
                throw new WbxmlException(e);
            } finally {
                if (this.mEntity != null) {
                    try {
                        this.mEntity.consumeContent();
                    } catch (Exception ignore) {
                    }
                }
                // Only the gzip wrapper is closed here, since only that path creates a
                // BufferedInputStream. The raw entity stream is handled by consumeContent above.
                if (is != null && is instanceof BufferedInputStream) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                response.disconnect();
            }
        } else {
            try {
                if (this.mEntity != null) {
                    try {
                        this.mEntity.consumeContent();
                    } catch (Exception ignore) {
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

    public String getMimeData() {
        return mimeParser.getMimeData();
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
