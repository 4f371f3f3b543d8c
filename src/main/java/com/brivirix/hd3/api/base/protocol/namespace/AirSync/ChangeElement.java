package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * A changed item: its server id and the changed data. In Responses it gives the status of a
 * change the client sent.
 */
public class ChangeElement extends TopLevelElement {

    public final ClassElement mClass;
    public final ServerIdElement mServerId;
    public final StatusElement mStatus;
    public final ApplicationDataElement mApplicationData;

    public ChangeElement(ServerIdElement serverId, ApplicationDataElement applicationData) {
        // A Change the client builds carries no Class or Status; those come only from parsing a
        // reply.
        this(null, serverId, null, applicationData);
    }

    private ChangeElement(ClassElement klass, ServerIdElement serverId, StatusElement status,
                          ApplicationDataElement applicationData) {
        super("AirSync:", "Change");
        mClass = klass;
        mServerId = serverId;
        mStatus = status;
        mApplicationData = applicationData;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mClass, mServerId, mStatus, mApplicationData};
    }

    /**
     * @param klass the class of the collection, for a Change that doesn't name its own
     */
    public static ChangeElement createInstance(Element e, ClassElement klass) {
        // A missing tag gives null, not an empty Change.
        if (e == null) {
            return null;
        }
        // The Change's own Class, when present, overrides the collection's, and its data is parsed
        // by that class, so a Change of another class in the folder reads its properties
        // correctly.
        ClassElement own = ClassElement.createInstance(child(e, "Class"));
        return new ChangeElement(own,
                ServerIdElement.createInstance(child(e, "ServerId")),
                StatusElement.createInstance(child(e, "Status")),
                ApplicationDataElement.createInstance(child(e, "ApplicationData"), own != null ? own : klass));
    }
}
