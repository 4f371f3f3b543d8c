package com.brivirix.hd3.api.base.protocol.namespace;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.domain.model.EASVersion;

import org.kxml2.kdom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Base of every ActiveSync element: a tag in the namespace of its code page, which writes its
 * XML form for a request and is read back from a reply. A leaf gives its text, a container its
 * children in the order of the schema; absent children are null and are left out.
 */
public abstract class TopLevelElement {

    private final String mNamespace;
    private final String mName;

    /**
     * @param namespace the namespace of the code page, as the XML form declares it ("AirSync:")
     */
    protected TopLevelElement(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    /** The text of a leaf; null for a container or an empty element. */
    protected String text() {
        return null;
    }

    /**
     * The children of a container in schema order: elements, arrays or lists of them, and null
     * for those that are absent. Null for a leaf.
     */
    protected Object[] children() {
        return null;
    }

    /**
     * Appends the XML form of this element and its children to out. Each element that is in
     * another namespace than its parent declares it, so that the WBXML serializer can pick the
     * code page.
     */
    public StringBuilder makeupRequestXML(StringBuilder out, EASVersion version) {
        write(out, version, null);
        return out;
    }

    private void write(StringBuilder out, EASVersion version, String parentNamespace) {
        out.append('<').append(mName);
        // The root always declares its namespace, since its parent namespace is null; a child
        // repeats it only on a code-page change.
        if (!mNamespace.equals(parentNamespace)) {
            out.append(" xmlns=\"").append(mNamespace).append('"');
        }
        final String text = text();
        final Object[] children = children();
        // Only an element with neither text nor children self-closes; an all-null children array
        // still gives an open and close pair.
        if (text == null && children == null) {
            out.append("/>");
            return;
        }
        out.append('>');
        if (text != null) {
            escape(out, text);
        }
        if (children != null) {
            for (Object child : children) {
                writeChild(out, version, child);
            }
        }
        out.append("</").append(mName).append('>');
    }

    private void writeChild(StringBuilder out, EASVersion version, Object child) {
        // Arrays and iterables are flattened in order, recursively; null and any other kind of
        // object are skipped silently.
        if (child instanceof TopLevelElement) {
            ((TopLevelElement) child).write(out, version, mNamespace);
        } else if (child instanceof Object[]) {
            for (Object c : (Object[]) child) {
                writeChild(out, version, c);
            }
        } else if (child instanceof Iterable) {
            for (Object c : (Iterable<?>) child) {
                writeChild(out, version, c);
            }
        }
    }

    /**
     * Apostrophes pass through unchanged; escaped text is only placed in element content.
     */
    private static void escape(StringBuilder out, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
    }

    /** The element and its children in their XML form, for the log. */
    public String toSchemaString() {
        // Same XML as a request, with no version given.
        return makeupRequestXML(new StringBuilder(), null).toString();
    }

    @Override
    public String toString() {
        return toSchemaString();
    }

    /** A reply's root must be the element of its command. */
    protected static void requireName(Element root, String name) throws EASResponseException {
        // A missing root is reported as "nothing" rather than failing on getName.
        if (root == null || !name.equals(root.getName())) {
            throw new EASResponseException("Expected " + name + " but the reply holds "
                    + (root == null ? "nothing" : root.getName()));
        }
    }

    /** The first child of parent with that name, or null. */
    protected static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        // A null namespace makes kxml2 match by name alone. The index counts text nodes too, which
        // is why getElement takes the same index.
        int i = parent.indexOf(null, name, 0);
        return i < 0 ? null : parent.getElement(i);
    }

    /** The children of parent with that name, in their order. */
    protected static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            // Each search starts one past the last hit, so every match is found once, in document
            // order.
            for (int i = parent.indexOf(null, name, 0); i >= 0; i = parent.indexOf(null, name, i + 1)) {
                result.add(parent.getElement(i));
            }
        }
        return result;
    }

    /** The text of an element ("" when it is empty), or null when there is no element. */
    protected static String text(Element e) {
        if (e == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // Only direct text children are joined; text inside nested elements is not included.
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.isText(i)) {
                text.append(e.getText(i));
            }
        }
        return text.toString();
    }

    /**
     * Each child of parent with that name read into its element class; null when there are none,
     * as a request leaves a list out.
     */
    protected static <T> T[] each(Element parent, String name, Function<Element, T> create,
                                  IntFunction<T[]> newArray) {
        List<Element> found = children(parent, name);
        // Null rather than an empty array, matching the request convention that an absent list is
        // left out.
        if (found.isEmpty()) {
            return null;
        }
        T[] result = newArray.apply(found.size());
        for (int i = 0; i < result.length; i++) {
            result[i] = create.apply(found.get(i));
        }
        return result;
    }
}
