package com.brivirix.hd3.api.base.protocol;

/**
 * Constants of the ActiveSync protocol.
 */
public final class EAS {
    /** The path every ActiveSync command is sent to. */
    public static final String ACTIVESYNC_PATH = "/Microsoft-Server-ActiveSync";

    /**
     * Holds only constants, and is never instantiated.
     */
    private EAS() {
    }
}
