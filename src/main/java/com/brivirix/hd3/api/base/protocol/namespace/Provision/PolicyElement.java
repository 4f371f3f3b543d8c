package com.brivirix.hd3.api.base.protocol.namespace.Provision;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * One policy: the request names its type (and, to acknowledge it, its key and the client's
 * status); the reply gives the server's status, the policy key and the policy data.
 */
public class PolicyElement extends TopLevelElement {

    public final PolicyTypeElement mPolicyType;
    public final PolicyKeyElement mPolicyKey;
    public final StatusElement mStatus;
    public final DataElement mData;

    /**
     * The request form; it never carries Data, which only a reply has.
     */
    public PolicyElement(StatusElement status, PolicyTypeElement policyType, PolicyKeyElement policyKey) {
        this(policyType, policyKey, status, null);
    }

    private PolicyElement(PolicyTypeElement policyType, PolicyKeyElement policyKey, StatusElement status,
                          DataElement data) {
        super("Provision:", "Policy");
        mPolicyType = policyType;
        mPolicyKey = policyKey;
        mStatus = status;
        mData = data;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mPolicyType, mPolicyKey, mStatus, mData};
    }

    public static PolicyElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // A reply's PolicyType is not read, so a parsed policy always has a null mPolicyType.
        return new PolicyElement(null, PolicyKeyElement.createInstance(child(e, "PolicyKey")),
                StatusElement.createInstance(child(e, "Status")),
                DataElement.createInstance(child(e, "Data")));
    }

    /**
     * The status of a policy. In a reply 1 is success and 2 means the server has no policy for the
     * client; in an acknowledgement 1 is success and 2 partial success.
     */
    public static class StatusElement extends EnumerationElement {

        public static final StatusElement SUCCESS = new StatusElement("1");
        public static final StatusElement NO_POLICY = new StatusElement("2");
        /**
         * Same code "2" as NO_POLICY: the two meanings differ only by whether the status is sent
         * or received.
         */
        public static final StatusElement PARTIAL_SUCCESS = new StatusElement("2");

        /**
         * PARTIAL_SUCCESS is left out, so a received "2" maps to NO_POLICY.
         */
        private static final StatusElement[] KNOWN = {SUCCESS, NO_POLICY};

        private StatusElement(String value) {
            super("Provision:", "Status", value);
        }

        public static StatusElement createInstance(Element e) {
            if (e == null) {
                return null;
            }
            // A known code returns the shared constant; any other code gets a fresh element
            // holding its text.
            StatusElement known = find(KNOWN, text(e));
            return known != null ? known : new StatusElement(text(e));
        }
    }
}
