package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The search that a Find runs: here always one in the mailbox.
 */
public class ExecuteSearchElement extends TopLevelElement {

    public final MailBoxSearchCriterionElement mMailBoxSearchCriterion;

    /**
     * Wraps the mailbox criterion as its one and only child; no other kind of search can be given
     * here.
     */
    public ExecuteSearchElement(MailBoxSearchCriterionElement mailBoxSearchCriterion) {
        super("Find:", "ExecuteSearch");
        mMailBoxSearchCriterion = mailBoxSearchCriterion;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mMailBoxSearchCriterion};
    }
}
