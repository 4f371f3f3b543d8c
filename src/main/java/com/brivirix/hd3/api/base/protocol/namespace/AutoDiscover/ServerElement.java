/*
 * Reads one Server of an Autodiscover reply's settings into its type and URL;
 * ResponseElement.getServer picks a server by comparing mType.
 */
package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * A server of an Autodiscover reply: its type (MobileSync for the ActiveSync server) and URL.
 */
public class ServerElement extends TopLevelElement {

    /**
     * Null when the reply has no Type child, in which case getServer's equals test never matches
     * this server.
     */
    public final TypeElement mType;
    /**
     * Likewise null when the Url child is absent.
     */
    public final UrlElement mUrl;

    private ServerElement(TypeElement type, UrlElement url) {
        super(AutoDiscoverElement.RESPONSE_SCHEMA, "Server");
        mType = type;
        mUrl = url;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mType, mUrl};
    }

    public static ServerElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        return new ServerElement(TypeElement.createInstance(child(e, "Type")),
                UrlElement.createInstance(child(e, "Url")));
    }
}
