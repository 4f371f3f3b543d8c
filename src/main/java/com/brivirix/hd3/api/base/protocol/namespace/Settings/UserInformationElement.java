package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The user's information: the request holds an empty Get, the reply's Get the user's addresses
 * and accounts.
 */
public class UserInformationElement extends TopLevelElement {

    public final GetElement mGet;

    public UserInformationElement(GetElement get) {
        super("Settings:", "UserInformation");
        mGet = get;
    }

    @Override
    protected Object[] children() {
        // With mGet null the element still has a children array, so it is written as an empty open
        // and close pair.
        return new Object[]{mGet};
    }

    public static UserInformationElement createInstance(Element e) {
        return e == null ? null : new UserInformationElement(GetElement.createInstance(child(e, "Get")));
    }
}
