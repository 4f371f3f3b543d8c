package com.brivirix.hd3.domain.model;

/**
 * How mail is sent as an address of the user: Other is an account connected to the user's
 * mailbox (Settings UserInformation, Accounts).
 */
public enum SendMailAsType {
    /**
     * The only kind; valueOf with any other name throws.
     */
    Other
}
