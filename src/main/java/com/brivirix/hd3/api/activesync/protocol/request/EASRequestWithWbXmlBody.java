/*
 * Turns a protocol element into a WBXML request body. The element renders XML text for the
 * client's protocol version, kxml parses that text into a Document, and a WBXML serializer writes
 * the Document either to memory or to a cache temp file, which then becomes the HTTP entity. The
 * Document is kept so getRequestBody can print it as readable XML. The temp file path is kept so
 * cleanup can delete it. A null element leaves no entity and a null body, but the WBXML headers
 * are still set.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxByteArrayEntity;
import com.brivirix.hd3.api.base.http.NxFileEntity;
import com.brivirix.hd3.api.base.protocol.WbxmlHelper;
import com.brivirix.hd3.api.base.protocol.XmlHelper;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.kxml2.kdom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An HTTP request which uses WBXML - both body and (expected) response are WBXML.
 */
public abstract class EASRequestWithWbXmlBody extends EASRequest {

    /**
     * Parsed form of the request XML; it stays null when no element was given, which makes
     * getRequestBody return null.
     */
    private Document mDocument;
    private final TopLevelElement mTopElement;
    /**
     * Absolute path of the temp WBXML file; it is set only in file-stream mode and is the only
     * thing cleanup acts on.
     */
    private String mTempFile;

    public EASRequestWithWbXmlBody(final IHttpClient client, final FileManager fileManager, TopLevelElement topElement, boolean isFileStream) throws WbxmlException {
        super(client);

        mTopElement = topElement;

        if (mTopElement != null) {
            // The readable XML text goes into the inherited mBody; only the entity built below
            // carries the WBXML bytes.
            mBody = mTopElement.makeupRequestXML(new StringBuilder(), client.getAuth().getProtocolVersion()).toString();

            ByteArrayInputStream bis = null;
            OutputStream out = null;

            IFile outFile = null;
            try {
                bis = new ByteArrayInputStream(mBody.getBytes());

                // Write the WBXML body to a temporary cache file when streaming from a file
                if (isFileStream) {
                    // The cache file name is _upsync_ followed by the current millisecond clock
                    // value.
                    String filename = "_upsync_" + String.valueOf(System.currentTimeMillis());
                    outFile = fileManager.createCacheTempFile(filename);
                    mTempFile = outFile.getAbsolutePath();
                    out = outFile.newBufferedOutputStream();
                } else {
                    out = new ByteArrayOutputStream();
                }

                XmlPullParser xp = XmlHelper.createParser(true);
                xp.setInput(bis, null);

                mDocument = new Document();
                mDocument.parse(xp);

                XmlSerializer xs = WbxmlHelper.createSerializer(fileManager);
                xs.setOutput(out, null);
                mDocument.write(xs);
                // Flushing before the entity is made moves buffered bytes into the file or byte
                // array; the stream itself is closed in finally.
                out.flush();

                if (isFileStream) {
                    // In file mode the entity wraps the temp file with the WBXML content type; in
                    // memory mode the collected bytes are wrapped instead.
                    NxFileEntity entity = new NxFileEntity(outFile, "application/vnd.ms-sync.wbxml");
                    setEntity(entity);
                } else {
                    setEntity(new NxByteArrayEntity(((ByteArrayOutputStream) out).toByteArray()));
                }
            } catch (XmlPullParserException e) {
                throw new WbxmlException(e);
            } catch (IOException e) {
                // On an I/O failure the partly written temp file is deleted before the error is
                // wrapped as WbxmlException.
                cleanup();
                throw new WbxmlException(e);
            } catch (Exception e) {
                cleanup();
                // Any other exception also deletes the temp file and then propagates unchanged.
                throw e;
            } finally {
                // Runs after success as well as failure; an error while closing is ignored.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }

        } else {
            mBody = null;
        }

        // Make sure the headers are set appropriately.
        setHeader("Content-Type", "application/vnd.ms-sync.wbxml");
        setHeader("Accept-Encoding", "gzip");
    }

    /**
     * Convenience form that keeps the WBXML in memory instead of writing a temp file.
     */
    public EASRequestWithWbXmlBody(final IHttpClient client, final FileManager fileManager, TopLevelElement topElement) throws WbxmlException {
        this(client, fileManager, topElement, false);
    }

    public TopLevelElement getTopElement() {
        return mTopElement;
    }

    @Override
    public String getRequestBody() {
        // Writes the kept Document through a plain XML serializer, so the WBXML payload can be
        // shown as text; an I/O failure yields null.
        if (mDocument != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                XmlSerializer xs = XmlHelper.createSerializer(true);
                xs.setOutput(bos, null);
                mDocument.write(xs);
                return bos.toString();
            } catch (IOException e) {
                return null;
            }
        }

        return null;
    }

    @Override
    public void cleanup() {
        try {
            // Deletes the temp file if one was made. An in-memory request has no path, so nothing
            // happens, and any error during deletion is swallowed.
            if (mTempFile != null) {
                File f = new File(mTempFile);
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (Exception e) {

        }
    }
}
