package com.brivirix.hd3.api.base.protocol.namespace.Provision;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The format of the policy asked for: the WBXML (WAP binary XML) provisioning document of
 * protocol 12.0 and later.
 */
public class PolicyTypeElement extends StringElement {

    /**
     * The only type this client asks for; with a private constructor and no parser, no other value
     * can be made.
     */
    public static final PolicyTypeElement WAP_PROVISIONING_SCHEMA =
            new PolicyTypeElement("MS-EAS-Provisioning-WBXML");

    private PolicyTypeElement(String value) {
        super("Provision:", "PolicyType", value);
    }
}
