/*
 * Pairs a mailbox Find query with its options; createInstance only wraps the constructor, storing
 * both as given, nulls included.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * A Find in the mailbox: its query and options.
 */
public class MailBoxSearchCriterionElement extends TopLevelElement {

    public final QueryElement mQuery;
    public final OptionsElement mOptions;

    private MailBoxSearchCriterionElement(QueryElement query, OptionsElement options) {
        super("Find:", "MailBoxSearchCriterion");
        mQuery = query;
        mOptions = options;
    }

    public static MailBoxSearchCriterionElement createInstance(QueryElement query, OptionsElement options) {
        return new MailBoxSearchCriterionElement(query, options);
    }

    @Override
    protected Object[] children() {
        // The query comes before the options, and this is the order in which they are handed out
        // as children.
        return new Object[]{mQuery, mOptions};
    }
}
