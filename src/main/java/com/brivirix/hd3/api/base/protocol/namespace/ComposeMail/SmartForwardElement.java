/*
 * Models SmartForward both ways: the public constructor assembles a request from the source
 * message, the send options, the MIME and, for an inline forward, a body and forwardees;
 * createInstance reads a reply down to its status alone. Parts are kept as given, with null
 * standing for an absent tag, and children() returns them in a fixed order with the status first.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.TemplateIDElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * SmartForward: the request forwards the source message, either with the given MIME or with an
 * inline body to a list of forwardees; the reply gives a status when it fails.
 */
public class SmartForwardElement extends TopLevelElement {

    public final ClientIdElement mClientId;
    public final SourceElement mSource;
    public final AccountIdElement mAccountId;
    public final SaveInSentItemsElement mSaveInSentItems;
    public final ReplaceMimeElement mReplaceMime;
    private final MIMEElement mMime;
    public final TemplateIDElement mTemplateID;
    public final BodyElement mBody;
    public final ForwardeesElement mForwardees;
    public final StatusElement mStatus;

    public SmartForwardElement(ClientIdElement clientId, SourceElement source,
                               SaveInSentItemsElement saveInSentItems, ReplaceMimeElement replaceMime,
                               MIMEElement mime, AccountIdElement accountId, TemplateIDElement templateID,
                               BodyElement body, ForwardeesElement forwardees) {
        // The argument order differs from the private constructor's: accountId moves ahead of
        // saveInSentItems, replaceMime and mime there, so a swapped pair of same-typed arguments
        // would not compile, but a reordered list must be kept matching here.
        this(clientId, source, accountId, saveInSentItems, replaceMime, mime, templateID, body, forwardees,
                null);
    }

    private SmartForwardElement(ClientIdElement clientId, SourceElement source, AccountIdElement accountId,
                                SaveInSentItemsElement saveInSentItems, ReplaceMimeElement replaceMime,
                                MIMEElement mime, TemplateIDElement templateID, BodyElement body,
                                ForwardeesElement forwardees, StatusElement status) {
        super("ComposeMail:", "SmartForward");
        mClientId = clientId;
        mSource = source;
        mAccountId = accountId;
        mSaveInSentItems = saveInSentItems;
        mReplaceMime = replaceMime;
        mMime = mime;
        mTemplateID = templateID;
        mBody = body;
        mForwardees = forwardees;
        mStatus = status;
    }

    @Override
    protected Object[] children() {
        // Request and reply fill disjoint fields, so either mStatus alone or the fields after it
        // are non-null.
        return new Object[]{mStatus, mClientId, mSource, mAccountId, mSaveInSentItems, mReplaceMime, mMime,
                mTemplateID, mBody, mForwardees};
    }

    public static SmartForwardElement createInstance(Element e) throws EASResponseException {
        // Every request part stays null on a reply; only the Status child is kept, and it becomes
        // null when the reply has none.
        requireName(e, "SmartForward");
        return new SmartForwardElement(null, null, null, null, null, null, null, null, null,
                StatusElement.createInstance(child(e, "Status")));
    }
}
