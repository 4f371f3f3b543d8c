/*
 * Wraps a folder's server id as text. It is built directly for requests, or by createInstance from
 * a reply, which gives null for a null element.
 */
package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The server's id of a folder.
 */
public class ServerIdElement extends StringElement {

    public ServerIdElement(String value) {
        super("FolderHierarchy:", "ServerId", value);
    }

    public static ServerIdElement createInstance(Element e) {
        return e == null ? null : new ServerIdElement(text(e));
    }
}
