/*
 * Builds the Autodiscover request root and reads the reply root. An outgoing element holds only
 * the request and a parsed one holds only the Response array, with the other side null.
 */
package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Autodiscover, plain XML: the request asks for the mobile sync settings of an address; the reply
 * holds the responses (null when none).
 */
public class AutoDiscoverElement extends TopLevelElement {

    static final String REQUEST_SCHEMA =
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006";
    static final String RESPONSE_SCHEMA =
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";
    /**
     * The namespace of the reply's root element, which differs from the mobile sync response
     * namespace its children are created in.
     */
    private static final String AUTODISCOVER_RESPONSE_SCHEMA =
            "http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006";

    private final RequestElement mRequest;
    public final ResponseElement[] mResponse;

    public AutoDiscoverElement(RequestElement request) {
        this(REQUEST_SCHEMA, request, null);
    }

    /**
     * The public constructor passes the request namespace; createInstance passes the reply root's
     * namespace.
     */
    private AutoDiscoverElement(String namespace, RequestElement request, ResponseElement[] response) {
        super(namespace, "Autodiscover");
        mRequest = request;
        mResponse = response;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mRequest, mResponse};
    }

    public static AutoDiscoverElement createInstance(Element e) throws EASResponseException {
        // The root's name is checked before any Response child is read.
        requireName(e, "Autodiscover");
        return new AutoDiscoverElement(AUTODISCOVER_RESPONSE_SCHEMA, null,
                each(e, "Response", ResponseElement::createInstance, ResponseElement[]::new));
    }
}
