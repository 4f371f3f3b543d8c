/*
 * Checked exception carrying a message and a PolicyEntity, which stays null if the constructor got
 * null, for handlers to read through getPolicySet.
 */
package com.brivirix.hd3.api.activesync.exception;

import com.brivirix.hd3.domain.entity.PolicyEntity;

public class NoSupportPolicyException extends Exception {

    public static final long serialVersionUID = (long) -1;

    private PolicyEntity policySet = null;

    public NoSupportPolicyException(String msg, PolicyEntity set) {
        super(msg);
        policySet = set;
    }

    public PolicyEntity getPolicySet() {

        return policySet;
    }
}
