package com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The reply of an Autodiscover: the user, and the action, which gives the servers to use or
 * redirects to another address.
 */
public class ResponseElement extends TopLevelElement {

    private final UserElement mUser;
    private final ActionElement mAction;

    private ResponseElement(UserElement user, ActionElement action) {
        super(AutoDiscoverElement.RESPONSE_SCHEMA, "Response");
        mUser = user;
        mAction = action;
    }

    public UserElement getUser() {
        return mUser;
    }

    /** The address to run Autodiscover for instead, or null. */
    public RedirectElement getRedirect() {
        // Null also when the reply has no Action.
        return mAction == null ? null : mAction.mRedirect;
    }

    /** The first server of that type among the action's settings, or null. */
    public ServerElement getServer(TypeElement type) {
        // A missing Action, Settings or Server list all give null.
        if (mAction == null || mAction.mSettings == null || mAction.mSettings.mServer == null) {
            return null;
        }
        for (ServerElement server : mAction.mSettings.mServer) {
            // The type must not be null. The first match in reply order wins, and a server with no
            // type never matches.
            if (type.equals(server.mType)) {
                return server;
            }
        }
        return null;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mUser, mAction};
    }

    public static ResponseElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Either part is null when the reply lacks it.
        return new ResponseElement(UserElement.createInstance(child(e, "User")),
                ActionElement.createInstance(child(e, "Action")));
    }
}
