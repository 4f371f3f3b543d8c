package com.brivirix.hd3.domain.debug;

import com.brivirix.hd3.LogTimber;

/**
 * Checks for states the code does not expect: a failed one is logged and thrown as an
 * IllegalStateException.
 */
public final class NPDebug {

    private static final String TAG = "NPDebug";

    private NPDebug() {
    }

    /** Throws when the condition does not hold. */
    public static void Assert(boolean condition) {
        if (!condition) {
            IllegalStateException e = new IllegalStateException("Assertion failed");
            // Logged at the highest severity before the throw, so the failure is recorded even if
            // a caller catches it.
            LogTimber.tag(TAG).wtf(e, "Assertion failed");
            throw e;
        }
    }

    /** The exception to throw where the code should never arrive. */
    public static IllegalStateException shouldNotBeHere() {
        // Returned, not thrown, so callers write "throw NPDebug.shouldNotBeHere();" and the
        // compiler sees that the branch ends.
        IllegalStateException e = new IllegalStateException("Should not be here");
        LogTimber.tag(TAG).wtf(e, "Should not be here");
        return e;
    }
}
