/*
 * Holds the one schema value an Autodiscover request sends: the element sits in the request
 * namespace, while its text names the reply's mobile sync schema.
 */
package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The schema in which the client wants the Autodiscover reply.
 */
public class AcceptableResponseSchemaElement extends StringElement {

    public static final AcceptableResponseSchemaElement AUTODISCOVER_MOBILE_SYNC_RESPONSE_SCHEMA_2006 =
            new AcceptableResponseSchemaElement(AutoDiscoverElement.RESPONSE_SCHEMA);

    /**
     * Private, so the constant above is the only instance.
     */
    private AcceptableResponseSchemaElement(String value) {
        super(AutoDiscoverElement.REQUEST_SCHEMA, "AcceptableResponseSchema", value);
    }
}
