package com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * The body of an item: its format, its size on the server, whether it was truncated, its data
 * and a plain text preview. A request (SmartForward, MeetingResponse) sends the format and data.
 */
public class BodyElement extends TopLevelElement {

    public final TypeElement mType;
    public final IntegerElement mEstimatedDataSize;
    public final IntegerElement mTruncated;
    public final StringElement mData;
    public final StringElement mPreview;

    private BodyElement(TypeElement type, IntegerElement estimatedDataSize, IntegerElement truncated,
                        StringElement data, StringElement preview) {
        super("AirSyncBase:", "Body");
        mType = type;
        mEstimatedDataSize = estimatedDataSize;
        mTruncated = truncated;
        mData = data;
        mPreview = preview;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mType, mEstimatedDataSize, mTruncated, mData, mPreview};
    }

    /**
     * A body to send.
     *
     * @param type a TypeElement value as text ("1" plain text, "2" HTML)
     */
    public static BodyElement createInstance(String type, String data) {
        // This sends only the format and the data; the size, truncation and preview are left out.
        return new BodyElement(TypeElement.getInstance(type), null, null, string("Data", data), null);
    }

    /**
     * Reads an AirSyncBase Body. A Body that holds only text is the Email code page's body of
     * EAS 2.5, which the reply can't tell apart by name: it gives null.
     */
    public static BodyElement createInstance(Element e) {
        // A null element also gives null. A Body holding only text or whitespace has no child
        // element, so it counts as the EAS 2.5 form.
        if (e == null || !hasElements(e)) {
            return null;
        }
        return new BodyElement(TypeElement.createInstance(child(e, "Type")),
                integer(e, "EstimatedDataSize"), integer(e, "Truncated"),
                string("Data", text(child(e, "Data"))), string("Preview", text(child(e, "Preview"))));
    }

    static StringElement string(String name, String value) {
        // A null value gives null, so no empty element is ever written.
        return value == null ? null : new StringElement("AirSyncBase:", name, value) {
        };
    }

    /** The child of parent with that name as a number, or null. */
    static IntegerElement integer(Element parent, String name) {
        String value = text(child(parent, name));
        // The number stays text, unparsed, and an absent child gives null.
        return value == null ? null : new IntegerElement("AirSyncBase:", name, value) {
        };
    }

    /** Whether e has child elements rather than text alone. */
    static boolean hasElements(Element e) {
        // Text and other nodes are skipped; one child element is enough.
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.getType(i) == Node.ELEMENT) {
                return true;
            }
        }
        return false;
    }
}
