/*
 * Reads one RightsManagementTemplate element. The id goes through TemplateIDElement, and the name
 * and description go through the string helper of RightsManagementLicenseElement, so a template
 * and a license read these children the same way.
 */
package com.brivirix.hd3.api.base.protocol.namespace.RightsManagement;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * A rights management template the server offers (in a Settings reply): its id, name and
 * description.
 */
public class RightsManagementTemplateElement extends TopLevelElement {

    public final TemplateIDElement mTemplateID;
    public final StringElement mTemplateName;
    public final StringElement mTemplateDescription;

    /**
     * Called only from createInstance, after its null check.
     */
    private RightsManagementTemplateElement(Element e) {
        super("RightsManagement:", "RightsManagementTemplate");
        mTemplateID = TemplateIDElement.createInstance(child(e, "TemplateID"));
        mTemplateName = RightsManagementLicenseElement.string(e, "TemplateName");
        mTemplateDescription = RightsManagementLicenseElement.string(e, "TemplateDescription");
    }

    @Override
    protected Object[] children() {
        // Returns the three fields in the order the constructor reads them.
        return new Object[]{mTemplateID, mTemplateName, mTemplateDescription};
    }

    public static RightsManagementTemplateElement createInstance(Element e) {
        return e == null ? null : new RightsManagementTemplateElement(e);
    }
}
