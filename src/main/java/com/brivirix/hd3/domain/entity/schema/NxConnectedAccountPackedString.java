package com.brivirix.hd3.domain.entity.schema;

import com.brivirix.hd3.domain.model.SendMailAsType;
import com.brivirix.hd3.utils.PackedString;

/**
 * A connected account of the user (MS-ASCMD Settings UserInformation Account) in packed form:
 * its AccountId, AccountName, UserDisplayName, primary SMTP address, whether sending is disabled
 * (SendDisabled, null when not known) and how mail is sent as it.
 */
public class NxConnectedAccountPackedString extends PackedString {

    private static final String ACCOUNT_ID = "ID";
    private static final String ACCOUNT_NAME = "NAME";
    private static final String DISPLAY_NAME = "DISPLAYNAME";
    private static final String EMAIL_ADDRESS = "EMAIL";
    private static final String SEND_DISABLED = "SENDDISABLED";
    private static final String SEND_MAIL_AS = "SENDAS";

    public NxConnectedAccountPackedString(String packed) {
        super(packed);
    }

    public NxConnectedAccountPackedString(String accountId, String accountName, String displayName,
            String emailAddress, Boolean sendDisabled, SendMailAsType sendMailAs) {
        put(ACCOUNT_ID, accountId);
        put(ACCOUNT_NAME, accountName);
        put(DISPLAY_NAME, displayName);
        put(EMAIL_ADDRESS, emailAddress);
        // A null sendDisabled stays null rather than becoming "false", so "not known" stays apart
        // from a known value.
        put(SEND_DISABLED, sendDisabled == null ? null : sendDisabled.toString());
        // The enum constant's toString() is what is stored, so reading it back relies on that same
        // form.
        put(SEND_MAIL_AS, sendMailAs == null ? null : sendMailAs.toString());
    }

    /**
     * The packed form; passing it to the String constructor gives back the same values.
     */
    public String getString() {
        return toString();
    }
}
