package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * A deleted item, by its server id: a Delete, or in a reply a SoftDelete (an item that left the
 * filter's time window but still exists).
 */
public class DeleteElement extends TopLevelElement {

    public final ClassElement mClass;
    public final ServerIdElement mServerId;

    public DeleteElement(ServerIdElement serverId) {
        // The public constructor only makes a Delete; a SoftDelete arises only from parsing.
        this("Delete", null, serverId);
    }

    private DeleteElement(String name, ClassElement klass, ServerIdElement serverId) {
        super("AirSync:", name);
        mClass = klass;
        mServerId = serverId;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mClass, mServerId};
    }

    public static DeleteElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // The tag's own name, Delete or SoftDelete, is kept, so one class covers both and writes
        // each back under its name.
        return new DeleteElement(e.getName(), ClassElement.createInstance(child(e, "Class")),
                ServerIdElement.createInstance(child(e, "ServerId")));
    }
}
