/*
 * Models SmartReply both ways: the public constructor builds a request naming the source message,
 * the send options, the MIME and an optional rights template, and createInstance turns a parsed
 * reply into an object with only its status. Fields keep exactly what was passed, null for an
 * absent tag, and children() lists them in one fixed order.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.TemplateIDElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * SmartReply: the request sends a reply to the source message, which the server may add to the
 * given MIME; the reply gives a status when it fails.
 */
public class SmartReplyElement extends TopLevelElement {

    public final ClientIdElement mClientId;
    public final SourceElement mSource;
    public final AccountIdElement mAccountId;
    public final SaveInSentItemsElement mSaveInSentItems;
    public final ReplaceMimeElement mReplaceMime;
    private final MIMEElement mMime;
    public final TemplateIDElement mTemplateID;
    public final StatusElement mStatus;

    public SmartReplyElement(ClientIdElement clientId, SourceElement source, SaveInSentItemsElement saveInSentItems,
                             ReplaceMimeElement replaceMime, MIMEElement mime, AccountIdElement accountId,
                             TemplateIDElement templateID) {
        // accountId comes after mime in the public signature but third in the private one, so this
        // call moves it. The status is null because requests carry none.
        this(clientId, source, accountId, saveInSentItems, replaceMime, mime, templateID, null);
    }

    private SmartReplyElement(ClientIdElement clientId, SourceElement source, AccountIdElement accountId,
                              SaveInSentItemsElement saveInSentItems, ReplaceMimeElement replaceMime,
                              MIMEElement mime, TemplateIDElement templateID, StatusElement status) {
        super("ComposeMail:", "SmartReply");
        mClientId = clientId;
        mSource = source;
        mAccountId = accountId;
        mSaveInSentItems = saveInSentItems;
        mReplaceMime = replaceMime;
        mMime = mime;
        mTemplateID = templateID;
        mStatus = status;
    }

    @Override
    protected Object[] children() {
        // A request leaves mStatus null and a parsed reply leaves all the other fields null, so
        // only one side of this array is ever filled.
        return new Object[]{mStatus, mClientId, mSource, mAccountId, mSaveInSentItems, mReplaceMime, mMime,
                mTemplateID};
    }

    public static SmartReplyElement createInstance(Element e) throws EASResponseException {
        // No request part is read from a reply; the Status child alone is kept, and
        // StatusElement.createInstance gives null when it is missing.
        requireName(e, "SmartReply");
        return new SmartReplyElement(null, null, null, null, null, null, null,
                StatusElement.createInstance(child(e, "Status")));
    }
}
