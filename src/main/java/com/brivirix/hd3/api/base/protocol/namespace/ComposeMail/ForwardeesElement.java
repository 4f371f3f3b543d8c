package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The recipients that SmartForward forwards a message to.
 */
public class ForwardeesElement extends TopLevelElement {

    public final ForwardeeElement[] mForwardee;

    private ForwardeesElement(ForwardeeElement[] forwardee) {
        super("ComposeMail:", "Forwardees");
        mForwardee = forwardee;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mForwardee};
    }

    /** The list of those recipients; null when there are none. */
    public static ForwardeesElement createInstance(ForwardeeElement[] forwardee) {
        // An empty array also gives null, so an empty Forwardees tag is never built. The array is
        // stored as passed, so later changes to it show here.
        return forwardee == null || forwardee.length == 0 ? null : new ForwardeesElement(forwardee);
    }
}
