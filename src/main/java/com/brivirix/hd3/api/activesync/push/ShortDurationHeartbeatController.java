/*
 * Holds the ping interval for short-duration mode, between 3 and 4 minutes in 30-second steps,
 * independent of the network. A fresh instance starts at the maximum, so its first increase
 * already lowers the value to 210.
 */
package com.brivirix.hd3.api.activesync.push;

public class ShortDurationHeartbeatController implements IHeartbeatController {

    public static final String TAG = "ShortDurationHeartbeat";

    // Exchange Heartbeat
    private long heartbeat = MAXIMUM_HEARTBEAT_IN_SEC;

    // All times are in seconds if not otherwise stated.
    private static final long MAXIMUM_HEARTBEAT_IN_SEC = 240; // 4 minutes
    private static final long MINIMUM_HEARTBEAT_IN_SEC = 180; // 3 minutes
    private static final long HEARTBEAT_STEP_IN_SEC = 30L;

    @Override
    public long increase() {
        long tmp = heartbeat + HEARTBEAT_STEP_IN_SEC;
        long oldHeartbeat = heartbeat;

        if (tmp > MAXIMUM_HEARTBEAT_IN_SEC) {
            tmp = MAXIMUM_HEARTBEAT_IN_SEC;
        }

        // If heartbeat is already at max, then we'll subtract a fixed step of seconds from
        // the max heartbeat
        if (oldHeartbeat == MAXIMUM_HEARTBEAT_IN_SEC &&
                tmp == MAXIMUM_HEARTBEAT_IN_SEC) {
            // At the top, increase alternates between 240 and 210: 240 gives 210, then 210 + 30
            // gives 240. The step back is a full 30 seconds, unlike the 60 seconds in normal mode.
            tmp -= HEARTBEAT_STEP_IN_SEC;
        }

        heartbeat = tmp;
        return heartbeat;
    }

    @Override
    public long decrease() {
        long tmp = heartbeat - HEARTBEAT_STEP_IN_SEC;

        // At the floor, 180 - 30 = 150 is raised back to 180, so decrease there leaves the value
        // unchanged.
        if (tmp < MINIMUM_HEARTBEAT_IN_SEC) {
            tmp = MINIMUM_HEARTBEAT_IN_SEC;
        }

        heartbeat = tmp;
        return heartbeat;
    }

    @Override
    public long get() {
        return heartbeat;
    }

    @Override
    public long set(long heartbeatInSec, boolean ignoreLimitation) {
        if (true == ignoreLimitation) {
            // Values outside 180 to 240 are kept as given on this path.
            heartbeat = heartbeatInSec;
        } else {
            if (heartbeatInSec > MAXIMUM_HEARTBEAT_IN_SEC) {
                heartbeat = MAXIMUM_HEARTBEAT_IN_SEC;
            } else if (heartbeatInSec < MINIMUM_HEARTBEAT_IN_SEC) {
                heartbeat = MINIMUM_HEARTBEAT_IN_SEC;
            } else {
                heartbeat = heartbeatInSec;
            }
        }

        return heartbeat;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
