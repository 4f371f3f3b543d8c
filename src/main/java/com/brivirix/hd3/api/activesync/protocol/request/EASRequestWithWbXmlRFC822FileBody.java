/*
 * Base for requests whose WBXML body a subclass converts from an RFC 822 input file into an output
 * file that must already exist; the output file is then sent as a file entity. Construction fails
 * with WbxmlException when the output file is missing or the conversion fails, and no text body is
 * kept.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxFileEntity;
import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.platform.IHttpClient;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;

public abstract class EASRequestWithWbXmlRFC822FileBody extends EASRequest {
    private final TopLevelElement mTopElement;

    public EASRequestWithWbXmlRFC822FileBody(final IHttpClient client, TopLevelElement topElement, IFile inputFile, IFile outputFile) throws WbxmlException {
        super(client);

        mTopElement = topElement;

        // The output file has to exist before conversion; a null or absent file is rejected at
        // once.
        if (outputFile == null || !outputFile.exists()) {
            throw new WbxmlException(new Exception("occurs exception during converting rfc822 file to wbxml file"));
        }

        try {
            // makeWbxml writes the converted body into outputFile; a false result and an
            // IOException both become WbxmlException.
            boolean success = makeWbxml(outputFile, inputFile);
            if (success) {
                NxFileEntity entity = new NxFileEntity(outputFile, "application/vnd.ms-sync.wbxml");
                setEntity(entity);
            } else {
                throw new WbxmlException(new Exception("occurs exception during converting rfc822 file to wbxml file"));
            }
        } catch (IOException e) {
            throw new WbxmlException(e);
        }

        mBody = null;

        // Make sure the headers are set appropriately.
        setHeader("Content-Type", "application/vnd.ms-sync.wbxml");
        // Requests an uncompressed response, unlike the gzip setting of the WBXML requests built
        // from an element.
        setHeader("Accept-Encoding", "identity");
    }

    protected abstract boolean makeWbxml(IFile outputFile, IFile inputFile) throws IOException;

    /**
     * Null-safe read of an element's value: a missing element gives null.
     */
    protected String getValue(EmptyElement element) {
        return element != null? element.value() : null;
    }

    protected String getValue(StringElement element) {
        return element != null? element.value() : null;
    }

    public TopLevelElement getTopElement() {
        return mTopElement;
    }

    @Override
    public String getRequestBody() {
        // Returns a fixed placeholder string instead of the file body.
        return "Do not supported";
    }
}
