/*
 * Serves both directions of ResolveRecipients. The public constructor builds a request from To
 * names and options, with no status or responses. createInstance builds a reply with a status and
 * responses, and with no To or options.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * ResolveRecipients: the request carries the names to resolve and the options; the reply a status
 * and one Response per name (null when none).
 */
public class ResolveRecipientsElement extends TopLevelElement {

    public final StatusElement mStatus;
    public final ResponseElement[] mResponse;
    private final ToElement[] mTo;
    private final OptionsElement mOptions;

    public ResolveRecipientsElement(ToElement[] to, OptionsElement options) {
        this(to, options, null, null);
    }

    private ResolveRecipientsElement(ToElement[] to, OptionsElement options, StatusElement status,
                                     ResponseElement[] response) {
        super("ResolveRecipients:", "ResolveRecipients");
        mTo = to;
        mOptions = options;
        mStatus = status;
        mResponse = response;
    }

    @Override
    protected Object[] children() {
        // Holds all four fields, so for either kind of instance two of them are null.
        return new Object[]{mStatus, mResponse, mTo, mOptions};
    }

    public static ResolveRecipientsElement createInstance(Element e) throws EASResponseException {
        // The root's name is checked before any child is read. Unlike the child factories, this
        // one has no null shortcut.
        requireName(e, "ResolveRecipients");
        return new ResolveRecipientsElement(null, null, StatusElement.createInstance(child(e, "Status")),
                each(e, "Response", ResponseElement::createInstance, ResponseElement[]::new));
    }
}
