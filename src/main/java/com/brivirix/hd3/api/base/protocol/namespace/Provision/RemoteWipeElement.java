package com.brivirix.hd3.api.base.protocol.namespace.Provision;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * A remote wipe: empty in a reply, where its presence asks the client to wipe the device; the
 * client's acknowledgement carries its status.
 */
public class RemoteWipeElement extends TopLevelElement {

    public final StatusElement mStatus;

    public RemoteWipeElement(StatusElement status) {
        this("RemoteWipe", status);
    }

    /**
     * The tag name is a parameter so another element of this package can reuse this shape under
     * its own name.
     */
    RemoteWipeElement(String name, StatusElement status) {
        super("Provision:", name);
        mStatus = status;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus};
    }

    public static RemoteWipeElement createInstance(Element e) {
        // Any content of a reply's RemoteWipe is ignored; its presence alone matters.
        return e == null ? null : new RemoteWipeElement(null);
    }

    /**
     * The client's status of a remote wipe: 1 when it wiped, 2 when it failed.
     */
    public static class StatusElement extends EnumerationElement {

        /**
         * Only SUCCESS is defined and there is no parser, so this status is only ever sent.
         */
        public static final StatusElement SUCCESS = new StatusElement("1");

        private StatusElement(String value) {
            super("Provision:", "Status", value);
        }
    }
}
