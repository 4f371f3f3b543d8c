package com.brivirix.hd3.domain.status;

/**
 * The out-of-office states of the Settings command's OofState element (MS-ASCMD 2.2.3.119).
 */
public enum OofState {
    /**
     * The explicit numbers, not the ordinals, are the values of the OofState element, so the order
     * of the constants can change safely.
     */
    DISABLED(0),
    GLOBAL(1),
    TIME_BASED(2);

    private final int mValue;

    OofState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
