/*
 * Parses one Response of a ResolveRecipients reply. createInstance reads the echoed To, the Status
 * and the RecipientCount through their factories. It then parses every Recipient child into a
 * RecipientElement through each.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The result for one To of the request: the name asked for, a status, the number of recipients it
 * resolved to and those recipients (null when none).
 */
public class ResponseElement extends TopLevelElement {

    public final ToElement mTo;
    public final StatusElement mStatus;
    public final RecipientCountElement mRecipientCount;
    /**
     * RecipientCount is taken as the server sent it and is not compared with the length of this
     * array.
     */
    public final RecipientElement[] mRecipient;

    private ResponseElement(ToElement to, StatusElement status, RecipientCountElement recipientCount,
                            RecipientElement[] recipient) {
        super("ResolveRecipients:", "Response");
        mTo = to;
        mStatus = status;
        mRecipientCount = recipientCount;
        mRecipient = recipient;
    }

    @Override
    protected Object[] children() {
        // Returns the fields in the order the constructor takes them, with the recipients array as
        // one entry.
        return new Object[]{mTo, mStatus, mRecipientCount, mRecipient};
    }

    public static ResponseElement createInstance(Element e) {
        // A null element yields null rather than a Response whose fields are all null.
        if (e == null) {
            return null;
        }
        return new ResponseElement(
                ToElement.createInstance(child(e, "To")),
                StatusElement.createInstance(child(e, "Status")),
                RecipientCountElement.createInstance(child(e, "RecipientCount")),
                each(e, "Recipient", RecipientElement::createInstance, RecipientElement[]::new));
    }
}
