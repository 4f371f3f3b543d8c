package com.brivirix.hd3.api.activesync.protocol.response;

import com.google.common.io.ByteStreams;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.WbxmlHelper;
import com.brivirix.hd3.api.base.protocol.WbxmlParser;
import com.brivirix.hd3.api.base.protocol.XmlHelper;
import com.brivirix.hd3.api.base.protocol.msmultipart.MultiPartResponse;
import com.brivirix.hd3.api.base.protocol.msmultipart.Parts;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.status.EasGlobalError;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Superclass for all EAS responses that contain a WBXML body.
 */
public abstract class EASResponseWithWbxmlBody extends EASResponseWithBinaryBody {

    /**
     * Stays null when the body is empty or the empty-stream marker is hit.
     */
    private Document mDocument = null;
    private MultiPartResponse mMultiPartResponse = null;

    /**
     * Constructor; digests the response
     *
     * @param fileManager the file manager
     * @param response the HttpResponse
     * @throws WbxmlException
     * @throws NxHttpResponseException
     */
    public EASResponseWithWbxmlBody(final FileManager fileManager, final NxConnectionResponseBase response)
            throws WbxmlException, NxHttpResponseException {
        this(fileManager, response, null);
    }

    /**
     * Constructor; digests the response
     *
     * @param fileManager the file manager
     * @param response the HttpResponse
     * @param outputFilepath the path to store MS MULTIPART part files, can be null
     * @throws WbxmlException
     * @throws NxHttpResponseException
     */
    public EASResponseWithWbxmlBody(final FileManager fileManager, final NxConnectionResponseBase response, final String outputFilepath)
            throws WbxmlException, NxHttpResponseException {
        super(fileManager, response);

        final String contentType = getContentType();
        // A wrong content type is only flagged when there is a body; the body is still parsed.
        if (!"application/vnd.ms-sync.wbxml".equalsIgnoreCase(contentType)) {
            if (getContentLength() != 0) {
                LogTimber.tag("WBXML").w("Server respond a invalid content type: %s", contentType);
                mIsInvalidContentType = true;
            }
        }

        // Empty body: release the connection and leave the document null.
        if (getContentLength() == 0) {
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
            return;
        }

        InputStream inputStream = null;

        try {
            // Gzip is detected from the encoding value, so decompression happens before parsing.
            final boolean isGzipEncoding = "gzip".equalsIgnoreCase(getContentEncoding());
            final WbxmlParser parser = WbxmlHelper.createParser(false);

            inputStream = mEntity.getContent();
            if (isGzipEncoding) {
                inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
            }

            long contentLength = mEntity.getContentLength();
            // In debug mode non-multipart bodies between 1 byte and under 100 KiB are buffered fully
            // so the raw bytes can be kept; larger or unknown lengths are streamed as usual.
            if (getEnableDebug() && contentLength < 100 * 1024 && contentLength > 0
                    && !"application/vnd.ms-sync.multipart".equalsIgnoreCase(contentType)) {
                // 너무 큰 데이터는 일단은 무시함.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ByteStreams.copy(inputStream, outputStream);
                byte[] streamData = outputStream.toByteArray();
                setDebugStream(streamData);
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(streamData);
                parser.setInput(byteInputStream, null);
            } else if ("application/vnd.ms-sync.multipart".equalsIgnoreCase(contentType)) {
                mMultiPartResponse = new MultiPartResponse(fileManager, inputStream);
                mMultiPartResponse.setTempDirectory(outputFilepath);
                mMultiPartResponse.parse();
                final Parts parts[] = mMultiPartResponse.getParts();
                parser.setInput(parts[0].getInputStream(), null);
            } else {
                parser.setInput(inputStream, null);
            }

            mDocument = new Document();
            mDocument.parse(parser);

        } catch (XmlPullParserException e) {
            String errorMessage = e.getMessage();
            // A parser error carrying this marker means the stream was empty, so the response is
            // treated as having no document instead of failing.
            if (errorMessage != null && errorMessage.contains("__nine_empty__")) {
                // Empty stream: no content to parse
                return;
            }
            // Parse failures map to one code, with a separate code when the content type was
            // already flagged invalid.
            throw new WbxmlException("failed to find an id", mIsInvalidContentType ? 65656 : 131072);
        } catch (IOException e) {
            // Only these known WBXML parser messages map to the parse-failure codes; other IO
            // errors are wrapped as they are.
            final String message = e == null || e.getMessage() == null ? "" : e.getMessage();
            if (message.contains("failed to find an id") || message.contains("ActiveSync do not use String tables")
                    || message.contains("ActiveSync do not use") || message.contains("Unexpected EOF") || message.contains("invalid sp")) {
                throw new WbxmlException("failed to find an id", mIsInvalidContentType ? 65656 : 131072);
            }

            throw new WbxmlException(e);
        } catch (OutOfMemoryError e) {
            // The partly built document is dropped to free memory.
            mDocument = null;
            throw new WbxmlException(e, 131090);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new WbxmlException("failed to find an id", mIsInvalidContentType ? 65656 : 131072);
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new WbxmlException("failed to find an id", mIsInvalidContentType ? 65656 : 131072);
        } finally {

            if (mEntity != null) {
                try {
                    mEntity.consumeContent();
                } catch (Exception e) {
                }
            }

            // Only the gzip wrapper is closed here; the raw entity stream is released by
            // consumeContent and disconnect.
            if (inputStream != null && inputStream instanceof BufferedInputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            response.disconnect();
        }
    }

    /**
     * Get access to the semi-raw response (i.e., the response stream output, unwrapped [multipart])
     *
     * @return The response as a MultiPartResponse, possibly including attachment files
     */
    protected MultiPartResponse getMultiPartResponse() {
        return mMultiPartResponse;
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
     * Retrieve the first Status among the direct children of the root element
     *
     * @return the Status code from the response, or null, if not found
     */
    private Integer getEasRootStatus() {
        try {
            final Element root = getRootElement();
            final int j = root.getChildCount();
            // Only direct children are scanned and the first Status wins; a missing, empty or
            // non-numeric value yields null.
            for (int i = 0; i != j; ++i) {
                final Element child = (Element) root.getChild(i);
                final String child_tag = child.getName();
                if (child_tag.equals("Status")) {
                    // Text content is taken from the first child node of the Status element.
                    final String statusCode = child.getChildCount() > 0 ? (String) child.getChild(0) : "";
                    if (statusCode == null || statusCode.length() == 0) {
                        return null;
                    }
                    try {
                        final Integer errCode = Integer.parseInt(statusCode);
                        return errCode;
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        } catch (EASResponseException e) {
            return null;
        }
        return null;
    }

    /**
     * Find the first "Status" occurrence in the response, and return true if it indicated a provision error
     *
     * @return true if a ProvisionError was found
     */
    public boolean isProvisionError() {
        // Without a document or Status element this returns false.
        final Integer status = getEasRootStatus();
        if (status != null && EasGlobalError.isProvisionError(status))
            return true;
        return false;
    }

    public boolean isQuotaError() {
        final Integer status = getEasRootStatus();
        if (status != null && EasGlobalError.isMailBoxQuotaError(status))
            return true;
        return false;
    }

    public boolean isUserHasNoMailbox() {
        final Integer status = getEasRootStatus();
        if (status != null && EasGlobalError.isUserHasNoMailbox(status))
            return true;
        return false;
    }

    /**
     * Turn the response into a String and return it
     */
    @Override
    public String getResponseBody() throws EASClientException {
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
            final String msg = "Body is empty.";
            throw new EASClientException(msg);
        }
    }
}
