package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The fetch of one item by its server id within a Sync; the reply's Fetch (in Responses) gives
 * its status and data.
 */
public class FetchElement extends TopLevelElement {

    public final ServerIdElement mServerId;
    public final StatusElement mStatus;
    public final ApplicationDataElement mApplicationData;

    private FetchElement(ServerIdElement serverId, StatusElement status, ApplicationDataElement applicationData) {
        super("AirSync:", "Fetch");
        mServerId = serverId;
        mStatus = status;
        mApplicationData = applicationData;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mServerId, mStatus, mApplicationData};
    }

    /** The fetch of the item with that server id. */
    public static FetchElement createInstance(String serverId) {
        // A requested Fetch holds only the ServerId; Status and data appear only in a reply.
        return new FetchElement(ServerIdElement.createInstance(serverId), null, null);
    }

    /**
     * @param klass the class of the collection, whose properties the data holds
     */
    public static FetchElement createInstance(Element e, ClassElement klass) {
        if (e == null) {
            return null;
        }
        // A Fetch names no Class of its own, so its data is always parsed by the collection's
        // class.
        return new FetchElement(ServerIdElement.createInstance(child(e, "ServerId")),
                StatusElement.createInstance(child(e, "Status")),
                ApplicationDataElement.createInstance(child(e, "ApplicationData"), klass));
    }
}
