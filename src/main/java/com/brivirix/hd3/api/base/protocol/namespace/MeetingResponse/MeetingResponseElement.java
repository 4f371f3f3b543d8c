/*
 * Models the MeetingResponse command in both directions. The public constructor builds a request
 * from Request elements and leaves mResult null. createInstance builds a reply, leaving mRequest
 * null and collecting each Result child. It first checks the root name with requireName, which can
 * throw EASResponseException.
 */
package com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * MeetingResponse: the request answers meeting requests; the reply gives one Result per Request
 * (null when none).
 */
public class MeetingResponseElement extends TopLevelElement {

    public final RequestElement[] mRequest;
    public final ResultElement[] mResult;

    /**
     * Used for requests; the private constructor also serves parsing.
     */
    public MeetingResponseElement(RequestElement[] request) {
        this(request, null);
    }

    private MeetingResponseElement(RequestElement[] request, ResultElement[] result) {
        super("MeetingResponse:", "MeetingResponse");
        mRequest = request;
        mResult = result;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mRequest, mResult};
    }

    public static MeetingResponseElement createInstance(Element e) throws EASResponseException {
        requireName(e, "MeetingResponse");
        return new MeetingResponseElement(null,
                each(e, "Result", ResultElement::createInstance, ResultElement[]::new));
    }
}
