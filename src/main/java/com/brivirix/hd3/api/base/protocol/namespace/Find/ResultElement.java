/*
 * Reads one Find result from a parsed reply element. createInstance pulls the ServerId,
 * CollectionId and Properties children, each through its own type's createInstance, and keeps them
 * in final fields, which children() returns in that same order.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ServerIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * One item that a Find found: its server id, its folder and its properties.
 */
public class ResultElement extends TopLevelElement {

    public final ServerIdElement mServerId;
    public final CollectionIdElement mCollectionId;
    public final PropertiesElement mProperties;

    private ResultElement(ServerIdElement serverId, CollectionIdElement collectionId, PropertiesElement properties) {
        super("Find:", "Result");
        mServerId = serverId;
        mCollectionId = collectionId;
        mProperties = properties;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mServerId, mCollectionId, mProperties};
    }

    /**
     * A null element gives null. A Result that lacks one of the three children still yields an
     * object, with that field set to whatever that child type's createInstance returns for it.
     */
    public static ResultElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        return new ResultElement(
                ServerIdElement.createInstance(child(e, "ServerId")),
                CollectionIdElement.createInstance(child(e, "CollectionId")),
                PropertiesElement.createInstance(child(e, "Properties")));
    }
}
