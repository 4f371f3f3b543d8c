/*
 * Pairs a forwardee's address and name for a SmartForward request; this class has no reader, so it
 * is only ever built by callers.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * A recipient that SmartForward forwards a message to.
 */
public class ForwardeeElement extends TopLevelElement {

    public final ForwardeeEmailElement mForwardeeEmail;
    public final ForwardeeNameElement mForwardeeName;

    public ForwardeeElement(ForwardeeEmailElement forwardeeEmail, ForwardeeNameElement forwardeeName) {
        super("ComposeMail:", "Forwardee");
        mForwardeeEmail = forwardeeEmail;
        mForwardeeName = forwardeeName;
    }

    @Override
    protected Object[] children() {
        // Lists the name before the address, the reverse of the constructor's argument order.
        return new Object[]{mForwardeeName, mForwardeeEmail};
    }
}
