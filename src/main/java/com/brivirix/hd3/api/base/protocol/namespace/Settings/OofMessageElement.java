/*
 * Models one out-of-office message: the public constructor builds it for a request Set, and
 * createInstance reads it from a reply Get. Each part is looked up by tag with child, so absent
 * tags come through as null, and children() writes the audience marker first, then the flag, the
 * text and the body type.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * An out-of-office message for one audience (the one AppliesTo element that is present): whether
 * it is sent, its text and its body type.
 */
public class OofMessageElement extends TopLevelElement {

    public final AppliesToInternalElement mAppliesToInternal;
    public final AppliesToExternalKnownElement mAppliesToExternalKnown;
    public final AppliesToExternalUnknownElement mAppliesToExternalUnknown;
    public final EnabledElement mEnabled;
    public final ReplyMessageElement mReplyMessage;
    public final BodyTypeElement mBodyType;

    /**
     * Any argument may be null and the writer leaves null parts out, so a message for one audience
     * passes null for the other two AppliesTo parts.
     */
    public OofMessageElement(AppliesToInternalElement appliesToInternal,
                             AppliesToExternalKnownElement appliesToExternalKnown,
                             AppliesToExternalUnknownElement appliesToExternalUnknown, EnabledElement enabled,
                             ReplyMessageElement replyMessage, BodyTypeElement bodyType) {
        super("Settings:", "OofMessage");
        mAppliesToInternal = appliesToInternal;
        mAppliesToExternalKnown = appliesToExternalKnown;
        mAppliesToExternalUnknown = appliesToExternalUnknown;
        mEnabled = enabled;
        mReplyMessage = replyMessage;
        mBodyType = bodyType;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mAppliesToInternal, mAppliesToExternalKnown, mAppliesToExternalUnknown, mEnabled,
                mReplyMessage, mBodyType};
    }

    public static OofMessageElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // EnabledElement and ReplyMessageElement give null for a missing tag, and an Enabled text
        // that matches neither TRUE nor FALSE is kept in a new element.
        return new OofMessageElement(
                AppliesToInternalElement.createInstance(child(e, "AppliesToInternal")),
                AppliesToExternalKnownElement.createInstance(child(e, "AppliesToExternalKnown")),
                AppliesToExternalUnknownElement.createInstance(child(e, "AppliesToExternalUnknown")),
                EnabledElement.createInstance(child(e, "Enabled")),
                ReplyMessageElement.createInstance(child(e, "ReplyMessage")),
                BodyTypeElement.createInstance(child(e, "BodyType")));
    }
}
