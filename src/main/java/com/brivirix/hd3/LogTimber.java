package com.brivirix.hd3;

import android.util.Log;

/**
 * Logging facade: a tagged logger per call site, writing to android.util.Log. Messages are
 * formatted only when arguments are given, so a message with a literal '%' logs as it is.
 */
public final class LogTimber {

    /**
     * Used by the static shortcuts, which take no account prefix.
     */
    private static final String DEFAULT_TAG = "LogTimber";
    private static final String PROTOCOL_TAG = "EASProtocol";

    private LogTimber() {
    }

    public static Tree tag(String tag) {
        return new Tree(tag, null);
    }

    /**
     * The account id is written in front of each message of this logger.
     */
    public static Tree tag(String tag, long accountId) {
        // Example: account 42 gives the prefix "[42] ", so "sync done" is logged as "[42] sync
        // done".
        return new Tree(tag, "[" + accountId + "] ");
    }

    /**
     * Logs a request, a response or a status line of the protocol at the given priority.
     */
    public static void protocolLog(int priority, Object message) {
        // String.valueOf turns a null message into "null" rather than failing.
        Log.println(priority, PROTOCOL_TAG, String.valueOf(message));
    }

    public static void v(String message, Object... args) {
        tag(DEFAULT_TAG).v(message, args);
    }

    public static void d(String message, Object... args) {
        tag(DEFAULT_TAG).d(message, args);
    }

    public static void wtf(Throwable t) {
        // The empty message leaves only the stack trace as the log text.
        tag(DEFAULT_TAG).wtf(t, "");
    }

    /**
     * Tag and prefix are fixed at creation. Each call writes one Log.println entry.
     */
    public static final class Tree {
        private final String mTag;
        private final String mPrefix;

        private Tree(String tag, String prefix) {
            mTag = tag;
            mPrefix = prefix;
        }

        public void v(String message, Object... args) {
            log(Log.VERBOSE, null, message, args);
        }

        public void d(String message, Object... args) {
            log(Log.DEBUG, null, message, args);
        }

        public void i(String message, Object... args) {
            log(Log.INFO, null, message, args);
        }

        public void w(String message, Object... args) {
            log(Log.WARN, null, message, args);
        }

        public void e(String message, Object... args) {
            log(Log.ERROR, null, message, args);
        }

        public void wtf(String message, Object... args) {
            log(Log.ASSERT, null, message, args);
        }

        public void wtf(Throwable t, String message, Object... args) {
            log(Log.ASSERT, t, message, args);
        }

        private void log(int priority, Throwable t, String message, Object... args) {
            // With arguments, a '%' that is not meant as a format must be written "%%", or
            // String.format throws.
            String text = (args != null && args.length > 0) ? String.format(message, args) : message;
            if (mPrefix != null) {
                text = mPrefix + text;
            }
            if (t != null) {
                // The trace follows the text directly, after any prefix, with no separator added.
                text = text + Log.getStackTraceString(t);
            }
            Log.println(priority, mTag, text);
        }
    }
}
