package com.brivirix.hd3.domain.model;

import java.util.Date;

/**
 * What the caller asks a mailbox search for: the text, where to search, which page of results
 * and in which time span.
 */
public interface ISearchParams {

    /** The search text, as the user typed it. */
    String getFilter();

    /** The mailbox to search in. */
    long getMailboxId();

    /** Whether to search every folder instead of that mailbox. */
    boolean getEntireMailbox();

    /** Whether the mailbox's subfolders are searched too. */
    boolean getIncludeChildren();

    /** The index of the first result to return. */
    int getOffset();

    /** How many results to return. */
    int getLimit();

    /** The id of this search (the Find command's SearchId). */
    String getUUID();

    /** The first day searched, or null for no limit. */
    Date getStartDate();

    /** The last day searched, or null for no limit. */
    Date getEndDate();
}
