package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.XmlException;
import com.brivirix.hd3.api.base.protocol.XmlHelper;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Superclass for all EAS responses that contain an XML body.
 */
public abstract class EASResponseWithXmlBody extends EASResponseWithTextBody {

    /**
     * Null whenever the text body was null, so getRootElement then reports "Body is empty."
     */
    private Document mDocument = null;

    /**
     * Constructor; digests the response
     *
     * @param fileManager the file manager
     * @param response the HttpResponse
     * @throws NxHttpResponseException
     */
    public EASResponseWithXmlBody(final FileManager fileManager, final NxConnectionResponseBase response)
            throws EASClientException, XmlException, NxHttpResponseException {
        super(fileManager, response);

        // The superclass has already drained the entity; this only reparses the cached string.
        if (mBody != null) {
            try {
                // Re-encoded with the platform default charset, matching how the superclass
                // decoded it.
                final ByteArrayInputStream in = new ByteArrayInputStream(mBody.getBytes());
                final XmlPullParser parser = XmlHelper.createParser(false);
                parser.setInput(in, null);
                mDocument = new Document();
                mDocument.parse(parser);
            } catch (XmlPullParserException e) {
                throw new XmlException(e);
            } catch (IOException e) {
                throw new XmlException(e);
            } catch (OutOfMemoryError e) {
                throw new XmlException(e);
            } finally {
                // Disconnects again after parsing, including on failure.
                response.disconnect();
            }
        }
    }

    /**
     * Get access to the wrapped document (containing the response)
     *
     * @return The response in Document form
     */
    protected Document getDocument() {
        return mDocument;
    }

    /**
     * Get access to the response (as an Element)
     *
     * @return The root element of the response
     * @throws EASResponseException
     */
    protected Element getRootElement() throws EASResponseException {
        if (mDocument != null) {
            try {
                return mDocument.getRootElement();
            } catch (Exception e) {
                throw new EASResponseException("Root is empty.");
            }
        } else {
            throw new EASResponseException("Body is empty.");
        }
    }

    /**
     * Return the response as a TopLevelElement, for standard commands. For classes that don't support standard commands, return null.
     *
     * @return the top-level element, or null, if this is not supported in the class
     */
    public abstract TopLevelElement getTopElement();

    /**
     * Turn the response into a String and return it
     */
    @Override
    public String getResponseBody() throws EASClientException {
        // Output is the reserialized document, so formatting can differ from what the server sent.
        if (mDocument != null) {
            try {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final XmlSerializer s = XmlHelper.createSerializer(true);
                s.setOutput(bos, null);
                mDocument.write(s);
                return bos.toString();
            } catch (IOException e) {
                throw new EASClientException(e);
            } catch (OutOfMemoryError e) {
                throw new EASClientException(e);
            }
        } else {
            throw new EASClientException("Body is empty.");
        }
    }
}
