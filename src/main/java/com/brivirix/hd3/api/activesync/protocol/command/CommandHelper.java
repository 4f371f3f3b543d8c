package com.brivirix.hd3.api.activesync.protocol.command;

/**
 * Work to do around a command: before it is sent and after it ends, whatever the outcome.
 * Failures of these steps don't stop the command.
 */
public interface CommandHelper {
    void preProcess() throws Exception;

    /**
     * Called whatever the outcome, so it also runs for a command that never reached the server.
     */
    void postProcess() throws Exception;
}
