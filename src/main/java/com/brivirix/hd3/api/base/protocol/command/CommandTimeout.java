package com.brivirix.hd3.api.base.protocol.command;

/**
 * A command's protocol code and its times, in milliseconds.
 */
public interface CommandTimeout {
    /**
     * A single byte, so in Java a code above 127 reads back as a negative number.
     */
    byte code();

    String description();

    /** How long to wait for the reply. */
    int timeout();

    /** How long the whole exchange may take before the watchdog stops it. */
    int disconnectTimeout();
}
