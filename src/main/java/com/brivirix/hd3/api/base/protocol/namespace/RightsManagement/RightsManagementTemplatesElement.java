/*
 * Wraps a RightsManagementTemplates element as an array built by each, which passes every
 * RightsManagementTemplate child to RightsManagementTemplateElement.createInstance. children()
 * returns that array as its single entry.
 */
package com.brivirix.hd3.api.base.protocol.namespace.RightsManagement;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The rights management templates the server offers, in a Settings reply; null when none.
 */
public class RightsManagementTemplatesElement extends TopLevelElement {

    public final RightsManagementTemplateElement[] mRMTemplate;

    private RightsManagementTemplatesElement(RightsManagementTemplateElement[] template) {
        super("RightsManagement:", "RightsManagementTemplates");
        mRMTemplate = template;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mRMTemplate};
    }

    public static RightsManagementTemplatesElement createInstance(Element e) {
        // Null in gives null out, so a reply without this element yields no object at all.
        if (e == null) {
            return null;
        }
        return new RightsManagementTemplatesElement(each(e, "RightsManagementTemplate",
                RightsManagementTemplateElement::createInstance, RightsManagementTemplateElement[]::new));
    }
}
