package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.platform.cypher.SecureString;

/**
 * What the caller asks Autodiscover for: whose account, with which credentials, and on which kind
 * of server to look.
 */
public interface IAutodiscoverMethod {

    /** Where to look: 0 and 1 Exchange (by Autodiscover), 2 Outlook.com, 4 Google. */
    int getServerType();

    /** The name of that kind of server, for the log. */
    String getServerTypeName();

    /**
     * The address of the account whose server is sought.
     */
    String getEmailAddress();

    /** The password for basic authentication. */
    SecureString getPassword();

    /** Whether the login is by an OAuth token (Bearer) rather than a password. */
    boolean isModernAuthentication();

    /** The OAuth token for modern authentication. */
    SecureString getModernAuthToken();
}
