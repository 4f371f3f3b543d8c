package com.brivirix.hd3.api.base.protocol;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Creates the XML parser and serializer of kxml2, for the XML form of ActiveSync bodies.
 */
public final class XmlHelper {

    private static final String FEATURE_INDENT = "http://xmlpull.org/v1/doc/features.html#indent-output";

    private XmlHelper() {
    }

    /**
     * @param processNamespaces whether xmlns declarations give the elements their namespaces
     */
    public static XmlPullParser createParser(boolean processNamespaces) {
        // A new parser on every call, since a pull parser keeps the position of its one input.
        KXmlParser parser = new KXmlParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, processNamespaces);
        } catch (XmlPullParserException e) {
            // The checked exception becomes unchecked, so callers of this method need no handler
            // for a feature setting.
            throw new IllegalStateException(e);
        }
        return parser;
    }

    /**
     * @param indent whether the output is indented, for reading by people
     */
    public static XmlSerializer createSerializer(boolean indent) {
        XmlSerializer serializer = new KXmlSerializer();
        // The kxml2 serializer accepts this xmlpull feature; the same call on another serializer
        // may be rejected.
        serializer.setFeature(FEATURE_INDENT, indent);
        return serializer;
    }
}
