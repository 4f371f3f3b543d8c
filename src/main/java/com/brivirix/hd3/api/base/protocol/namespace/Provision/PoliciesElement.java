/*
 * Groups Policy elements under Provision:Policies; the group is built from an array for a request
 * or read from the Policy children of a reply.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Provision;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The policies asked for, acknowledged or sent; null when none.
 */
public class PoliciesElement extends TopLevelElement {

    public final PolicyElement[] mPolicy;

    public PoliciesElement(PolicyElement[] policy) {
        super("Provision:", "Policies");
        mPolicy = policy;
    }

    @Override
    protected Object[] children() {
        // The whole array is one child entry.
        return new Object[]{mPolicy};
    }

    public static PoliciesElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Each Policy child is mapped through PolicyElement.createInstance and gathered into a
        // PolicyElement array.
        return new PoliciesElement(each(e, "Policy", PolicyElement::createInstance, PolicyElement[]::new));
    }
}
