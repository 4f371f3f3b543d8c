package com.brivirix.nfm;

/**
 * The compliance settings for Veritas Enterprise Vault: the message flags that an archived
 * message's shortcut (IPM.Note.EnterpriseVault.Shortcut) gets, 0 when none.
 */
public final class NFMVeritas {

    private final int mFlags;

    /**
     * Kept as given; no flag bits are checked.
     */
    public NFMVeritas(int flags) {
        mFlags = flags;
    }

    public int getFlags() {
        return mFlags;
    }
}
