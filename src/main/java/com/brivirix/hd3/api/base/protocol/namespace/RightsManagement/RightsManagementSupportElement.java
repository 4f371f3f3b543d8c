package com.brivirix.hd3.api.base.protocol.namespace.RightsManagement;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

/**
 * Whether the client supports rights-managed (IRM) items, so the server sends them decrypted with
 * their license: 1 yes, 0 no.
 */
public class RightsManagementSupportElement extends IntegerElement {

    /**
     * The flag goes out as a number rather than a boolean: true is sent as 1 and false as 0.
     */
    private RightsManagementSupportElement(boolean support) {
        super("RightsManagement:", "RightsManagementSupport", support ? 1 : 0);
    }

    public static RightsManagementSupportElement createInstance(boolean support) {
        return new RightsManagementSupportElement(support);
    }
}
