/*
 * Builds the body of an Autodiscover request from the caller's address and acceptable schema
 * elements; this class has no reader, so it is only ever written.
 */
package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The request of an Autodiscover: the user's address and the schema the reply should use.
 */
public class RequestElement extends TopLevelElement {

    private final EmailAddressElement mEmailAddress;
    private final AcceptableResponseSchemaElement mAcceptableResponseSchema;

    /**
     * Neither argument is checked. The schema element can only be the
     * AUTODISCOVER_MOBILE_SYNC_RESPONSE_SCHEMA_2006 constant, since that class's constructor is
     * private.
     */
    public RequestElement(EmailAddressElement emailAddress, AcceptableResponseSchemaElement acceptableResponseSchema) {
        super(AutoDiscoverElement.REQUEST_SCHEMA, "Request");
        mEmailAddress = emailAddress;
        mAcceptableResponseSchema = acceptableResponseSchema;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mEmailAddress, mAcceptableResponseSchema};
    }
}
