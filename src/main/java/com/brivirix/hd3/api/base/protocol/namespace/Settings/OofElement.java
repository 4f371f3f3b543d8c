package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The out-of-office setting: the request gets it (in a body type) or sets it; the reply gives its
 * status and, for a get, the setting.
 */
public class OofElement extends TopLevelElement {

    private final StatusElement mStatus;
    private final GetElement mGet;
    private final SetElement mSet;

    /**
     * Get and set have separate constructors, so a request holds one of the two.
     */
    public OofElement(GetElement get) {
        this(null, get, null);
    }

    public OofElement(SetElement set) {
        this(null, null, set);
    }

    private OofElement(StatusElement status, GetElement get, SetElement set) {
        super("Settings:", "Oof");
        mStatus = status;
        mGet = get;
        mSet = set;
    }

    public StatusElement getOofStatus() {
        return mStatus;
    }

    public GetElement getOofGetInfo() {
        return mGet;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mGet, mSet};
    }

    public static OofElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // A reply gives a status and, for a get, the setting. The set part is never parsed and
        // stays null.
        return new OofElement(StatusElement.createInstance(child(e, "Status")),
                GetElement.createInstance(child(e, "Get")), null);
    }

    /**
     * The status of getting or setting the out-of-office setting, with the values of the Settings
     * status.
     */
    public static class StatusElement extends EnumerationElement {

        /**
         * No constants are shared here, so two parsed statuses are never the same object.
         */
        private StatusElement(String value) {
            super("Settings:", "Status", value);
        }

        public static StatusElement createInstance(Element e) {
            return e == null ? null : new StatusElement(text(e));
        }
    }
}
