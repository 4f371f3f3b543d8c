package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The end of the time span whose free/busy state is asked for.
 */
public class EndTimeElement extends StringElement {

    /**
     * Public since only requests build it; there is no parser.
     */
    public EndTimeElement(String value) {
        super("ResolveRecipients:", "EndTime", value);
    }
}
