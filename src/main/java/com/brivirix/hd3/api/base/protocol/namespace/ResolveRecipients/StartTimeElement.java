package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The start of the time span whose free/busy state is asked for.
 */
public class StartTimeElement extends StringElement {

    /**
     * Public since only requests build it; there is no parser.
     */
    public StartTimeElement(String value) {
        super("ResolveRecipients:", "StartTime", value);
    }
}
