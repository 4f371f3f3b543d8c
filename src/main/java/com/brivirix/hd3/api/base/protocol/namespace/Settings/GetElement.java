/*
 * Models the Get element in both directions: the public constructors build a request that carries
 * at most a body type, and createInstance fills every reply part but leaves the body type null.
 * Each reply part is null when its tag is absent, and children() fixes the schema order that the
 * TopLevelElement writer follows when it turns the element into XML.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementTemplatesElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Get: the request asks for a setting (the out-of-office one in a body type); the reply holds the
 * out-of-office state, period and messages, the user's addresses or accounts, or the rights
 * management templates.
 */
public class GetElement extends TopLevelElement {

    private final BodyTypeElement mBodyType;
    private final OofStateElement mOofState;
    private final StartTimeElement mStartTime;
    private final EndTimeElement mEndTime;
    private final OofMessageElement[] mOofMessage;
    /** The user's addresses, before protocol 14.1. */
    public final EmailAddressesElement mEmailAddresses;
    /** The user's accounts, from protocol 14.1. */
    public final AccountsElement mAccounts;
    /**
     * Filled only when the reply carries a RightsManagementTemplates tag.
     */
    public final RightsManagementTemplatesElement mRMTemplates;

    public GetElement() {
        // With every child null, write() still gets a non-null children array, so under a Settings
        // parent this emits <Get></Get> rather than a self-closing tag.
        this(null);
    }

    public GetElement(BodyTypeElement bodyType) {
        // The seven reply parts start null, so a request writes only BodyType, and no child at all
        // when bodyType is null too.
        this(bodyType, null, null, null, null, null, null, null);
    }

    private GetElement(BodyTypeElement bodyType, OofStateElement oofState, StartTimeElement startTime,
                       EndTimeElement endTime, OofMessageElement[] oofMessage,
                       EmailAddressesElement emailAddresses, AccountsElement accounts,
                       RightsManagementTemplatesElement rmTemplates) {
        super("Settings:", "Get");
        mBodyType = bodyType;
        mOofState = oofState;
        mStartTime = startTime;
        mEndTime = endTime;
        mOofMessage = oofMessage;
        mEmailAddresses = emailAddresses;
        mAccounts = accounts;
        mRMTemplates = rmTemplates;
    }

    public OofStateElement getOofState() {
        return mOofState;
    }

    public StartTimeElement getStartTime() {
        return mStartTime;
    }

    public EndTimeElement getEndTime() {
        return mEndTime;
    }

    /** The out-of-office messages, or null when there are none. */
    public OofMessageElement[] getOofMessageList() {
        return mOofMessage;
    }

    @Override
    protected Object[] children() {
        // Null entries and a null mOofMessage array are skipped by the writer, so this order alone
        // decides where the present parts appear.
        return new Object[]{mBodyType, mOofState, mStartTime, mEndTime, mOofMessage, mEmailAddresses,
                mAccounts, mRMTemplates};
    }

    public static GetElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // BodyType is never read here, so a parsed Get always has a null body type; every other
        // part is null when child finds no tag of that name.
        return new GetElement(null,
                OofStateElement.createInstance(child(e, "OofState")),
                StartTimeElement.createInstance(child(e, "StartTime")),
                EndTimeElement.createInstance(child(e, "EndTime")),
                each(e, "OofMessage", OofMessageElement::createInstance, OofMessageElement[]::new),
                EmailAddressesElement.createInstance(child(e, "EmailAddresses")),
                AccountsElement.createInstance(child(e, "Accounts")),
                RightsManagementTemplatesElement.createInstance(child(e, "RightsManagementTemplates")));
    }
}
