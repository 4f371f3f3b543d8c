/*
 * Wraps one of two heartbeat strategies for a single account and stores each value it changes. The
 * strategy is chosen once in the constructor from the repository's high-priority push flag.
 * increase, decrease and set all delegate to that strategy, write the resulting seconds through
 * updatePingDuration and log them under the strategy's tag, so the stored duration follows the
 * in-memory one after every change. The constructor seeds the strategy with the given value,
 * clamped to its limits.
 */
package com.brivirix.hd3.api.activesync.push;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.repository.AccountRepository;

/**
 * Heartbeat/Ping Cycle:
 * Normal Mode: 4~28 minutes (steps: 5 minutes), wifi: 4~15 minutes (steps: 3 minutes)
 * Short Duration Mode: 180~240 seconds (steps: 30 seconds)
 */
public class HeartbeatController {

    private final String TAG = HeartbeatController.class.getSimpleName();

    public static final long MINUTE_IN_SECONDS = 60;

    private final IHeartbeatController controller;
    private final AccountRepository accountRepository;
    private final long accountId;

    public HeartbeatController(AccountRepository accountRepository, NetworkManager networkManager, final long accountId, final long heartbeatInSec) {
        this.accountId = accountId;
        this.accountRepository = accountRepository;

        // creation controller
        final boolean shortDurationHeartbeatEnable = accountRepository.isHighPriorityPush();
        // The controller field is final, so the mode stays fixed for this object's life even if
        // the push flag changes later.
        if (shortDurationHeartbeatEnable) {
            controller = new ShortDurationHeartbeatController();
        } else {
            controller = new NormalHeartbeatController(networkManager);
        }

        // set initialize period
        set(heartbeatInSec, false);

        // The initial value has already been clamped and saved by this point, so the logged
        // seconds can differ from heartbeatInSec; for example, 2000 in normal mode off wifi logs
        // 1680.
        LogTimber.tag(controller.getTag(), accountId)
                .v("%s created. %d sec(s)", controller.getTag(), controller.get());
    }

    public long increase() {
        final long heartBeatInSec = controller.increase();
        save(accountId, heartBeatInSec);
        LogTimber.tag(controller.getTag(), accountId).v("increase: %d", heartBeatInSec);
        return heartBeatInSec;
    }

    public long decrease() {
        final long heartbeatInSec = controller.decrease();
        save(accountId, heartbeatInSec);
        LogTimber.tag(controller.getTag(), accountId).v("decrease: %d", heartbeatInSec);
        return heartbeatInSec;
    }

    public long get() {
        return controller.get();
    }

    /**
     * Unlike the constructor, this passes true, so the value is stored without clamping; for
     * example, 60 stays 60 in either mode.
     */
    public long set(long heartbeatInSec) {
        return set(heartbeatInSec, true);
    }

    public long set(long heartbeatInSec, boolean ignoreLimitation) {
        final long heartbeat = controller.set(heartbeatInSec, ignoreLimitation);
        save(accountId, heartbeat);
        LogTimber.tag(controller.getTag(), accountId).v("set(%d) => %d", heartbeatInSec, heartbeat);
        return heartbeat;
    }

    public boolean isShortDurationMode() {
        // This relies on each strategy returning its own distinct TAG, because the field is typed
        // only by the interface.
        if (ShortDurationHeartbeatController.TAG.equals(controller.getTag())) {
            return true;
        }
        return false;
    }

    private void save(long accountId, long heartbeat) {
        accountRepository.updatePingDuration(accountId, heartbeat);
        LogTimber.tag(controller.getTag(), accountId).v("save(%d, %d)", accountId, heartbeat);
    }
}
