/*
 * Models the SendMail command in both directions: the public constructor builds a request from its
 * parts, and createInstance turns a parsed reply into an object that holds only the status. Each
 * part is stored as given, with null meaning the tag is left out, and children() hands the parts
 * back in one fixed order, status first.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.TemplateIDElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * SendMail: the request sends a MIME message (with the account, whether to save a copy and the
 * rights management template to protect it with); the reply gives a status when it fails.
 */
public class SendMailElement extends TopLevelElement {

    public final ClientIdElement mClientId;
    public final AccountIdElement mAccountId;
    public final SaveInSentItemsElement mSaveInSentItems;
    private final MIMEElement mMime;
    public final TemplateIDElement mTemplateID;
    public final StatusElement mStatus;

    public SendMailElement(ClientIdElement clientId, SaveInSentItemsElement saveInSentItems, MIMEElement mime,
                           AccountIdElement accountId, TemplateIDElement templateID) {
        // The public constructor takes saveInSentItems and mime before accountId, while the
        // private one takes accountId first, so this call reorders them; keep both parameter lists
        // in step when adding a part. The status is fixed to null because a request carries none.
        this(clientId, accountId, saveInSentItems, mime, templateID, null);
    }

    private SendMailElement(ClientIdElement clientId, AccountIdElement accountId,
                            SaveInSentItemsElement saveInSentItems, MIMEElement mime,
                            TemplateIDElement templateID, StatusElement status) {
        super("ComposeMail:", "SendMail");
        mClientId = clientId;
        mAccountId = accountId;
        mSaveInSentItems = saveInSentItems;
        mMime = mime;
        mTemplateID = templateID;
        mStatus = status;
    }

    @Override
    protected Object[] children() {
        // A request never sets mStatus and a parsed reply sets nothing else, so only one end of
        // this array is filled.
        return new Object[]{mStatus, mClientId, mAccountId, mSaveInSentItems, mMime, mTemplateID};
    }

    public static SendMailElement createInstance(Element e) throws EASResponseException {
        // Only the Status child is read afterwards; StatusElement.createInstance gives null when
        // child finds no Status, so a reply without one leaves every field null.
        requireName(e, "SendMail");
        return new SendMailElement(null, null, null, null, null,
                StatusElement.createInstance(child(e, "Status")));
    }
}
