/*
 * Contract for a strategy that holds and adjusts a heartbeat interval in seconds.
 */
package com.brivirix.hd3.api.activesync.push;

public interface IHeartbeatController {
    long increase();
    long decrease();
    long get();
    long set(long heartbeatInSec, boolean ignoreLimitation);
    String getTag();
}
