package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * An added item. The client sends its client id and data; the server's Add in Commands gives its
 * server id and data, and its Add in Responses pairs the client id with the new server id and a
 * status. Class is the item's own class when it differs from the collection's (SMS).
 */
public class AddElement extends TopLevelElement {

    public final ClassElement mClass;
    public final ClientIdElement mClientId;
    public final ServerIdElement mServerId;
    public final StatusElement mStatus;
    public final ApplicationDataElement mApplicationData;

    public AddElement(ClientIdElement clientId, ApplicationDataElement applicationData) {
        // The form the client sends: no Class, ServerId or Status.
        this(null, clientId, null, null, applicationData);
    }

    private AddElement(ClassElement klass, ClientIdElement clientId, ServerIdElement serverId, StatusElement status,
                       ApplicationDataElement applicationData) {
        super("AirSync:", "Add");
        mClass = klass;
        mClientId = clientId;
        mServerId = serverId;
        mStatus = status;
        mApplicationData = applicationData;
    }

    @Override
    protected Object[] children() {
        // Written in this order; null children are the ones absent in that form of Add.
        return new Object[]{mClass, mClientId, mServerId, mStatus, mApplicationData};
    }

    /**
     * @param klass the class of the collection, for an Add that doesn't name its own
     */
    public static AddElement createInstance(Element e, ClassElement klass) {
        if (e == null) {
            return null;
        }
        // The item's own Class is read first, because it decides which properties its data is read
        // with.
        ClassElement own = ClassElement.createInstance(child(e, "Class"));
        return new AddElement(own,
                ClientIdElement.createInstance(child(e, "ClientId")),
                ServerIdElement.createInstance(child(e, "ServerId")),
                StatusElement.createInstance(child(e, "Status")),
                ApplicationDataElement.createInstance(child(e, "ApplicationData"), own != null ? own : klass));
    }
}
