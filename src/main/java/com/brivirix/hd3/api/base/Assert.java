package com.brivirix.hd3.api.base;

/**
 * Checks that hold in every build: a failed check throws AssertionError with its message.
 */
public final class Assert {

    private Assert() {
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            // No message: the stack trace alone points to the failed check.
            throw new AssertionError();
        }
    }

    public static void assertNotNull(Object object) {
        if (object == null) {
            throw new AssertionError("unexpected null");
        }
    }

    public static void assertEquals(String message, Object expected, Object actual) {
        // Two nulls count as equal. Otherwise expected.equals decides.
        if (expected == null ? actual != null : !expected.equals(actual)) {
            throw new AssertionError(message + " expected:<" + expected + "> but was:<" + actual + ">");
        }
    }
}
