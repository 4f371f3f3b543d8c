/*
 * Holds the ping interval for normal mode, starting at 8 minutes. Each call moves it by a step
 * whose size and ceiling depend on whether wifi is connected at the moment of that call. increase
 * adds a step up to the ceiling, decrease subtracts one down to 4 minutes, and set either clamps
 * to the same range or takes the value as given. Because wifi is checked on every call, a value
 * reached while off wifi, such as 1680, can sit above the wifi ceiling. A later decrease on wifi
 * then gives 1500, while a later increase gives 900.
 */
package com.brivirix.hd3.api.activesync.push;

import com.brivirix.hd3.domain.manager.NetworkManager;

/**
 * This controls the interval of each ping to the Exchange server,
 * with separate limits and steps for wifi and other networks.
 */
public class NormalHeartbeatController implements IHeartbeatController {

    public static final String TAG = "NormalHeartbeat";
    private final NetworkManager networkManager;

    // Exchange Heartbeat
    private long heartbeat;

    // All times are in seconds if not otherwise stated.
    private static final long MAXIMUM_HEARTBEAT_IN_SEC = 1680; // 28 minutes
    private static final long MAXIMUM_WIFI_HEARTBEAT_IN_SEC = 900L; // 15 minutes
    private static final long MINIMUM_HEARTBEAT_IN_SEC = 240; // 4 minutes
    private static final long HEARTBEAT_STEP_IN_SEC = 300L;
    private static final long MINIMUM_HEARTBEAT_STEP_IN_SEC = 60L;
    private static final long HEARTBEAT_WIFI_STEP_IN_SEC = 180L;
    private static final long DEFAULT_HEARTBEAT_IN_SEC = 480; // 8 minutes

    public NormalHeartbeatController(NetworkManager networkManager) {
        this.networkManager = networkManager;
        this.heartbeat = DEFAULT_HEARTBEAT_IN_SEC;
    }

    @Override
    public long increase() {
        long oldHeartbeat = heartbeat;

        long MAXIMUM_HEARTBEAT_IN_SEC_LIMIT;
        long HEARTBEAT_STEP;

        // Step and ceiling follow the current network: 180 and 900 on wifi, 300 and 1680
        // otherwise.
        if (networkManager.getWifiConnected()) {
            MAXIMUM_HEARTBEAT_IN_SEC_LIMIT = MAXIMUM_WIFI_HEARTBEAT_IN_SEC;
            HEARTBEAT_STEP = HEARTBEAT_WIFI_STEP_IN_SEC;
        } else {
            MAXIMUM_HEARTBEAT_IN_SEC_LIMIT = MAXIMUM_HEARTBEAT_IN_SEC;
            HEARTBEAT_STEP = HEARTBEAT_STEP_IN_SEC;
        }

        // increase the polling duration
        long tmp = Math.min(MAXIMUM_HEARTBEAT_IN_SEC_LIMIT, heartbeat + HEARTBEAT_STEP);

        // If heartbeat is already at max, then we'll subtract a fixed step of seconds from
        // the max heartbeat
        if (oldHeartbeat == MAXIMUM_HEARTBEAT_IN_SEC_LIMIT &&
                tmp == MAXIMUM_HEARTBEAT_IN_SEC_LIMIT) {
            // Off wifi at 1680, tmp stays 1680, so the result is 1620, and the next increase
            // returns to 1680; repeated increases alternate between the two. On wifi the same
            // steps give 900 and 840.
            tmp -= MINIMUM_HEARTBEAT_STEP_IN_SEC;
        }

        heartbeat = tmp;
        return heartbeat;
    }

    @Override
    public long decrease() {
        long HEARTBEAT_STEP;

        if (networkManager.getWifiConnected()) {
            HEARTBEAT_STEP = HEARTBEAT_WIFI_STEP_IN_SEC;
        } else {
            HEARTBEAT_STEP = HEARTBEAT_STEP_IN_SEC;
        }

        // reduce the polling duration
        heartbeat = Math.max(MINIMUM_HEARTBEAT_IN_SEC, heartbeat - HEARTBEAT_STEP);
        // The floor is 240 on both networks; for example, off wifi 480 - 300 = 180 is raised to
        // 240.
        return heartbeat;
    }

    @Override
    public long get() {
        return heartbeat;
    }

    @Override
    public long set(long heartbeatInSec, boolean ignoreLimitation) {
        if (true == ignoreLimitation) {
            // No range check here, so zero or a negative value is kept as given.
            heartbeat = heartbeatInSec;
        } else {
            long MAXIMUM_HEARTBEAT_IN_SEC_LIMIT;

            if (networkManager.getWifiConnected()) {
                MAXIMUM_HEARTBEAT_IN_SEC_LIMIT = MAXIMUM_WIFI_HEARTBEAT_IN_SEC;
            } else {
                MAXIMUM_HEARTBEAT_IN_SEC_LIMIT = MAXIMUM_HEARTBEAT_IN_SEC;
            }

            // Clamps to the range from 240 to the current ceiling; for example, on wifi a request
            // of 1200 becomes 900.
            if (heartbeatInSec > MAXIMUM_HEARTBEAT_IN_SEC_LIMIT) {
                heartbeat = MAXIMUM_HEARTBEAT_IN_SEC_LIMIT;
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
