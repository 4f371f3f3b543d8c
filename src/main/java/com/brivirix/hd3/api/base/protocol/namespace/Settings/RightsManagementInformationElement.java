package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The rights management information: the request holds an empty Get, the reply a status and a Get
 * with the rights management templates the user may apply.
 */
public class RightsManagementInformationElement extends TopLevelElement {

    public final SettingsElement.StatusElement mStatus;
    public final GetElement mGet;

    /**
     * The request passes an empty Get, and status stays null.
     */
    public RightsManagementInformationElement(GetElement get) {
        this(null, get);
    }

    private RightsManagementInformationElement(SettingsElement.StatusElement status, GetElement get) {
        super("Settings:", "RightsManagementInformation");
        mStatus = status;
        mGet = get;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mGet};
    }

    public static RightsManagementInformationElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Both the status and the Get may be null when the reply leaves them out. The templates
        // are read from inside the Get.
        return new RightsManagementInformationElement(
                SettingsElement.StatusElement.createInstance(child(e, "Status")),
                GetElement.createInstance(child(e, "Get")));
    }
}
