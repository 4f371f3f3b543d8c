package com.brivirix.hd3.api.base.protocol.command;

/**
 * Whether the operation that runs a command has been stopped or interrupted.
 */
public interface CommandInterruptStatus {
    boolean isStopped();

    /**
     * Kept apart from isStopped, so a caller can tell a stop from an interrupt.
     */
    boolean isInterrupted();
}
