/*
 * Reads an AirNotify Notify reply: createInstance checks the root's name, then turns the Status,
 * Responses and ValidCarrierProfiles children into fields, and a field is null when its factory
 * gets no element.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Notify;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Notify, the AirNotify command of protocol 2.x: its reply gives a status, the responses and the
 * carrier profiles the server accepts.
 */
public class NotifyElement extends TopLevelElement {

    public final StatusElement mStatus;
    public final ResponsesElement mResponses;
    public final ValidCarrierProfilesElement mValidCarrierProfiles;

    /**
     * Private, so a NotifyElement only comes from createInstance on a parsed reply.
     */
    private NotifyElement(StatusElement status, ResponsesElement responses,
                          ValidCarrierProfilesElement validCarrierProfiles) {
        super("AirNotify:", "Notify");
        mStatus = status;
        mResponses = responses;
        mValidCarrierProfiles = validCarrierProfiles;
    }

    @Override
    protected Object[] children() {
        // Same order as the constructor's parameters, and any field the reply left out is a null
        // entry.
        return new Object[]{mStatus, mResponses, mValidCarrierProfiles};
    }

    public static NotifyElement createInstance(Element e) throws EASResponseException {
        // The name check runs before any child is read.
        requireName(e, "Notify");
        return new NotifyElement(StatusElement.createInstance(child(e, "Status")),
                ResponsesElement.createInstance(child(e, "Responses")),
                ValidCarrierProfilesElement.createInstance(child(e, "ValidCarrierProfiles")));
    }
}
