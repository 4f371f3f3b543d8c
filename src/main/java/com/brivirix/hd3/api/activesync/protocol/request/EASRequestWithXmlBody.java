/*
 * Builds a plain XML request. The element renders XML text for the client's protocol version, and
 * that text becomes the inherited mBody and is sent as a string entity with a text/xml content
 * type. getRequestBody returns a reformatted copy of that text for display.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.base.http.NxStringEntity;
import com.brivirix.hd3.api.base.protocol.XmlHelper;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.kxml2.kdom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An HTTP request which uses XML - both body and (expected) response are XML.
 */
public abstract class EASRequestWithXmlBody extends EASRequest {

    public EASRequestWithXmlBody(final IHttpClient client, TopLevelElement topElement) throws UnsupportedEncodingException {
        super(client);

        // With a null element no entity is set; the Content-Type header is still added.
        if (topElement != null) {
            mBody = topElement.makeupRequestXML(new StringBuilder(), client.getAuth().getProtocolVersion()).toString();
            setEntity(new NxStringEntity(mBody));
        }

        // Make sure the headers are set appropriately.
        setHeader("Content-Type", "text/xml");
    }

    @Override
    public String getRequestBody() {
        // Round-trips mBody through a kxml Document and the XML serializer to get a normalized
        // form; a null mBody or any parse or I/O error yields null.
        if (mBody != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(mBody.getBytes());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try {
                XmlPullParser xp = XmlHelper.createParser(true);
                xp.setInput(bis, null);

                Document d = new Document();
                d.parse(xp);


                XmlSerializer xs = XmlHelper.createSerializer(true);
                xs.setOutput(bos, null);

                d.write(xs);
                return bos.toString();
            } catch (XmlPullParserException e) {
                return null;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
