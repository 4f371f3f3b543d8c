package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The out-of-office state: 0 disabled, 1 global, 2 time-based (between StartTime and EndTime).
 */
public class OofStateElement extends EnumerationElement {

    /**
     * The index of each entry equals its state number, and getInstance relies on that.
     */
    private static final OofStateElement[] KNOWN = {
            new OofStateElement("0"), new OofStateElement("1"), new OofStateElement("2")};

    public static final OofStateElement DISABLED = KNOWN[0];

    private OofStateElement(String value) {
        super("Settings:", "OofState", value);
    }

    /** The constant of that state, or a new element for a state the schema doesn't list. */
    public static OofStateElement getInstance(int state) {
        // Numbers outside 0 to 2, for example 3 or -1, give a new element holding that number's
        // text, not a constant.
        return state >= 0 && state < KNOWN.length ? KNOWN[state] : new OofStateElement(String.valueOf(state));
    }

    public static OofStateElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Text matching a listed state returns the shared constant. Any other text gives a new
        // element.
        OofStateElement known = find(KNOWN, text(e));
        return known != null ? known : new OofStateElement(text(e));
    }
}
