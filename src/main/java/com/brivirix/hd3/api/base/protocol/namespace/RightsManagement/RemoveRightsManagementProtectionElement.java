package com.brivirix.hd3.api.base.protocol.namespace.RightsManagement;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;

/**
 * Asks an ItemOperations Fetch to remove the rights management protection of the item.
 */
public class RemoveRightsManagementProtectionElement extends EmptyElement {

    private RemoveRightsManagementProtectionElement() {
        super("RightsManagement:", "RemoveRightsManagementProtection");
    }

    /**
     * Takes no value, since the element's presence is the request; each call builds a new element.
     */
    public static RemoveRightsManagementProtectionElement createInstance() {
        return new RemoveRightsManagementProtectionElement();
    }
}
