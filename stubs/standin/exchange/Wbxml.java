// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import com.brivirix.hd3.api.base.protocol.WbxmlHelper;
import com.brivirix.hd3.api.base.protocol.WbxmlParser;
import com.brivirix.hd3.api.base.protocol.WbxmlSerializer;

import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * WBXML bodies as element trees, read and written with the project's code-page table, and a
 * short way to build and read elements.
 */
final class Wbxml {

    private Wbxml() {
    }

    /** The root of a WBXML body, each element in the namespace of its code page. */
    static Element read(byte[] body) throws IOException {
        try {
            WbxmlParser parser = WbxmlHelper.createParser(true);
            parser.setInput(new ByteArrayInputStream(body), null);
            Document document = new Document();
            document.parse(parser);
            return document.getRootElement();
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    static byte[] write(Element root) throws IOException {
        Document document = new Document();
        document.addChild(Node.ELEMENT, root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer serializer = new WbxmlSerializer();
        serializer.setOutput(out, null);
        document.write(serializer);
        return out.toByteArray();
    }

    /**
     * An element in namespace ns ("AirSync:"); content is text, elements, or lists of elements;
     * null is left out.
     */
    static Element el(String ns, String name, Object... content) {
        Element e = new Element().createElement(ns, name);
        for (Object c : content) {
            add(e, c);
        }
        return e;
    }

    private static void add(Element e, Object c) {
        if (c instanceof Element) {
            e.addChild(Node.ELEMENT, c);
        } else if (c instanceof Iterable) {
            for (Object o : (Iterable<?>) c) {
                add(e, o);
            }
        } else if (c != null) {
            e.addChild(Node.TEXT, String.valueOf(c));
        }
    }

    /** The first child of that name, or null. */
    static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            Element e = parent.getElement(i);
            if (e != null && name.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                Element e = parent.getElement(i);
                if (e != null && (name == null || name.equals(e.getName()))) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    /** The text of the child of that name, or null. */
    static String text(Element parent, String name) {
        Element e = child(parent, name);
        if (e == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.isText(i)) {
                text.append(e.getText(i));
            }
        }
        return text.toString();
    }
}
