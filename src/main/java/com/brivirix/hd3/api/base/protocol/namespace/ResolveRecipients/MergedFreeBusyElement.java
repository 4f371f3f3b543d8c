package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * A recipient's free/busy state in 30-minute steps from the requested start time, one digit a step (0 free, 1 tentative, 2 busy, 3 out of office, 4 elsewhere, 5 no data).
 */
public class MergedFreeBusyElement extends StringElement {

    private MergedFreeBusyElement(String value) {
        super("ResolveRecipients:", "MergedFreeBusy", value);
    }

    public static MergedFreeBusyElement createInstance(Element e) {
        // For a 10:00 to 12:00 span, "0021" means free, free, busy, then tentative for the last
        // half hour.
        return e == null ? null : new MergedFreeBusyElement(text(e));
    }
}
